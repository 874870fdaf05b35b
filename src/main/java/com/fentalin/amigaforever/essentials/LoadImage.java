package com.fentalin.amigaforever.essentials;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import java.io.InputStream;

// Loads an image of the HTML from the assets in the background. The image becomes level 1 of the
// LevelListDrawable that Html.fromHtml already holds, and the text is set again to lay it out.
public class LoadImage extends AsyncTask<Object, Void, Bitmap> {
	private final TextView mTextView;
	private LevelListDrawable mDrawable;

	public LoadImage(TextView textView) {
		mTextView = textView;
	}

	// params: the image's asset name, then the LevelListDrawable to fill
	@Override
	protected Bitmap doInBackground(Object... params) {
		String source = (String) params[0];
		mDrawable = (LevelListDrawable) params[1];
		try {
			InputStream in = mTextView.getContext().getAssets().open(source);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			// A missing image leaves the placeholder
			Log.i("LoadImage", "no image " + source);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		BitmapDrawable image = new BitmapDrawable(mTextView.getResources(), bitmap);
		mDrawable.addLevel(1, 1, image);
		mDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		mDrawable.setLevel(1);
		mTextView.setText(mTextView.getText());
	}
}
