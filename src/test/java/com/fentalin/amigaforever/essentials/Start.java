package com.fentalin.amigaforever.essentials;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

// Starts the app with Robolectric as its host (no device): mvn test -Dtest=Start [-Dbutton=No]
@RunWith(RobolectricTestRunner.class)
public class Start {
	// The message of the replace dialog that the last run answered, null when none came
	static String dialogMessage;

	// The host's part of one start: starts the activity, then finishes it as below
	static AmigaForeverStart run(String button) throws InterruptedException {
		return finish(Robolectric.buildActivity(AmigaForeverStart.class).setup().get(), button);
	}

	// Presses the named button of the replace dialog when it comes, and runs the UI thread until the
	// copy has finished and the readme shows
	static AmigaForeverStart finish(AmigaForeverStart activity, String button) throws InterruptedException {
		dialogMessage = null;
		TextView readme = activity.findViewById(R.id.textViewMain);
		for (int i = 0; i < 1500 && readme.getVisibility() != TextView.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			if (dialogMessage == null && dialog != null && dialog.isShowing()) {
				dialogMessage = shadowOf(dialog).getMessage().toString();
				dialog.getButton("No".equals(button) ? AlertDialog.BUTTON_NEGATIVE
				      : AlertDialog.BUTTON_POSITIVE).performClick();
			}
			Thread.sleep(20);
		}
		return activity;
	}

	@Test
	public void start() throws InterruptedException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AmigaForeverStart activity = run(System.getProperty("button", "Yes"));
		System.out.println("top: " + ((TextView) activity.findViewById(R.id.textViewTop)).getText());
		System.out.println("bottom: " + ((TextView) activity.findViewById(R.id.textViewBottom)).getText());
		System.out.println("dialog: " + dialogMessage);
		System.out.println("readme:\n" + ((TextView) activity.findViewById(R.id.textViewMain)).getText());
		System.out.println("files written:");
		list(activity.getFilesDir(), "internal/");
		list(activity.getExternalFilesDir(null), "external/");
	}

	private static void list(File dir, String prefix) {
		for (File f : dir.listFiles()) {
			System.out.println("  " + prefix + f.getName() + (f.isDirectory() ? "/" : " (" + f.length() + " bytes)"));
			if (f.isDirectory()) {
				list(f, prefix + f.getName() + "/");
			}
		}
	}
}
