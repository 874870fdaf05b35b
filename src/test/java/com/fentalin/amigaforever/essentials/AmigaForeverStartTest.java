/*
 * Robolectric tests that start AmigaForeverStart through Start.run or Start.finish, which answer
 * the replace dialog and pump the main looper until the readme view is visible, then check the
 * storage directories and the shown text. The helpers walk the bundled assets under BUNDLE and
 * compare each one byte for byte with its copy. The @Before method marks external storage as
 * mounted before each test, and one test changes that state before starting the activity.
 */
package com.fentalin.amigaforever.essentials;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmigaForeverStartTest {
	/**
	 * The path is relative to the working directory, so the tests must run from the module root.
	 * Paths relativized against it, such as "disks/work.adf", are resolved the same way inside
	 * each storage directory.
	 */
	private static final Path BUNDLE = Paths.get("src/main/assets/files");
	/**
	 * Each entry line of the index HTML is expected to end with PHONE and then SD, just before
	 * "<br />".
	 */
	private static final String PHONE = " <img src=\"img/phone.png\" align=\"absmiddle\" />";
	private static final String SD = " <img src=\"img/sd.png\" align=\"absmiddle\" />";

	@Before
	public void mountExternalStorage() {
		// The test without external storage sets the state to removed after this has run and
		// before it starts the activity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static List<Path> bundledFiles() throws IOException {
		try (Stream<Path> walk = Files.walk(BUNDLE)) {
			// Only regular files are kept, so directories are never compared themselves.
			// Try-with-resources closes the walk's directory stream.
			return walk.filter(Files::isRegularFile).map(BUNDLE::relativize).collect(Collectors.toList());
		}
	}

	private static void assertCopies(File dir) throws IOException {
		for (Path file : bundledFiles()) {
			// The relative path is the failure message, so a mismatch names the file. A copy that
			// does not exist makes readAllBytes throw instead of failing the assertion.
			assertArrayEquals(file.toString(), Files.readAllBytes(BUNDLE.resolve(file)),
			      Files.readAllBytes(dir.toPath().resolve(file)));
		}
	}

	private static String read(File file) throws IOException {
		// The bytes are decoded with the platform default charset.
		return new String(Files.readAllBytes(file.toPath()));
	}

	private static Spanned readme(AmigaForeverStart activity) {
		// The cast to Spanned lets callers look up spans and throws ClassCastException if the view
		// holds plain text.
		return (Spanned) ((TextView) activity.findViewById(R.id.textViewMain)).getText();
	}

	@Test
	public void startShowsProgressThenCopiesChangedFilesOnYesAndShowsReadme() throws Exception {
		// setup() runs the activity through create, start and resume, and nothing pumps the looper
		// yet, so the progress state can be checked first.
		AmigaForeverStart activity = Robolectric.buildActivity(AmigaForeverStart.class).setup().get();
		View[] progress = { activity.findViewById(R.id.progressBar1),
		      activity.findViewById(R.id.textViewTop), activity.findViewById(R.id.textViewBottom) };
		View readme = activity.findViewById(R.id.textViewMain);
		for (View view : progress) {
			assertEquals(View.VISIBLE, view.getVisibility());
		}
		assertEquals(View.INVISIBLE, readme.getVisibility());

		// finish is used here instead of run so that the same activity could be checked before the
		// dialog.
		Start.finish(activity, "Yes");
		assertEquals(activity.getString(R.string.replace_changed_files), Start.dialogMessage);
		for (View view : progress) {
			assertEquals(View.INVISIBLE, view.getVisibility());
		}
		assertEquals(View.VISIBLE, readme.getVisibility());
		assertTrue(readme(activity).toString().startsWith("Welcome"));
		assertCopies(activity.getFilesDir());
		assertCopies(activity.getExternalFilesDir(null));
	}

	@Test
	public void declineCopiesNothingButWritesTheIndex() throws Exception {
		AmigaForeverStart activity = Start.run("No");
		for (Path file : bundledFiles()) {
			assertFalse(new File(activity.getFilesDir(), file.toString()).exists());
			assertFalse(new File(activity.getExternalFilesDir(null), file.toString()).exists());
		}
		assertTrue(new File(activity.getFilesDir(), "fileindex.html").exists());
		assertTrue(new File(activity.getExternalFilesDir(null), "index.txt").exists());
	}

	@Test
	public void changedCopyOfSameOrOtherSizeBringsTheDialogBackAndYesRestoresIt() throws Exception {
		AmigaForeverStart activity = Start.run("Yes");
		// The second run finds the copies identical, so no dialog appears and dialogMessage stays
		// null.
		Start.run("Yes");
		assertNull(Start.dialogMessage);

		// The same size with other bytes, on internal storage
		File rom = new File(activity.getFilesDir(), "kick.rom");
		byte[] bytes = Files.readAllBytes(rom.toPath());
		// The length stays the same and only the first byte changes; 127 wraps to -128, which
		// still differs. Detection therefore has to look at content and not only at size.
		bytes[0]++;
		Files.write(rom.toPath(), bytes);
		activity = Start.run("Yes");
		assertEquals(activity.getString(R.string.replace_changed_files), Start.dialogMessage);

		// Another size, on external storage
		File disk = new File(activity.getExternalFilesDir(null), "disks/work.adf");
		// Appending one byte changes the size of the external copy.
		Files.write(disk.toPath(), "x".getBytes(), StandardOpenOption.APPEND);
		activity = Start.run("Yes");
		assertEquals(activity.getString(R.string.replace_changed_files), Start.dialogMessage);

		// A copy cut short, of an asset stored compressed (its size is unknown)
		Files.write(new File(activity.getFilesDir(), "disks/games.adf").toPath(), new byte[0]);
		activity = Start.run("Yes");
		assertEquals(activity.getString(R.string.replace_changed_files), Start.dialogMessage);
		// The last answer was Yes, so every copy must match its asset again.
		assertCopies(activity.getFilesDir());
		assertCopies(activity.getExternalFilesDir(null));
	}

	@Test
	public void indexListsEachEntryWithIconIndentAndMarkers() throws Exception {
		// The time is in whole seconds and is taken before the run, so the stamp on the first line
		// of index.txt must lie between this value and the time after the run.
		long before = System.currentTimeMillis() / 1000;
		AmigaForeverStart activity = Start.run("Yes");
		String html = read(new File(activity.getFilesDir(), "fileindex.html"));
		String index = read(new File(activity.getExternalFilesDir(null), "index.txt"));
		List<String> text = new ArrayList<String>();
		text.add(index.split("\n")[0]);
		for (AmigaFileInfo fi : activity.parseAssetDirectory("files", 5, 0)) {
			String name = fi.filename.substring(fi.filename.lastIndexOf('/') + 1);
			// The icon follows the extension: ".rom" gives rom, ".adf" gives disk and anything
			// else gives folder. The indent is one "&nbsp;&nbsp;" per level, so level 2 gives
			// four.
			String icon = name.endsWith(".rom") ? "rom" : name.endsWith(".adf") ? "disk" : "folder";
			assertTrue(html, html.contains(">" + "&nbsp;&nbsp;".repeat(fi.level) + "<img src=\"img/" + icon
			      + ".png\" align=\"absmiddle\" /> " + name + PHONE + SD + "<br />"));
			text.add(fi.getStrippedFilename());
		}
		assertTrue(html.endsWith("<a href=\"content://readme.html\">Back</a>"));
		// index.txt must hold the stamp and then the stripped names in parse order, with each line
		// ending in "\n", the last one included.
		assertEquals(String.join("\n", text) + "\n", index);
		long stamp = Long.parseLong(text.get(0));
		assertTrue(stamp >= before && stamp <= System.currentTimeMillis() / 1000);
	}

	@Test
	public void withoutExternalStorageCopiesInternallyAndWritesTheIndexThere() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		AmigaForeverStart activity = Start.run("Yes");
		assertCopies(activity.getFilesDir());
		assertTrue(new File(activity.getFilesDir(), "index.txt").exists());
		// Without external storage no entry line may end with the SD marker.
		assertFalse(read(new File(activity.getFilesDir(), "fileindex.html")).contains(SD + "<br />"));
	}

	@Test
	public void readmeLinksOpenTheIndexAndComeBack() throws Exception {
		AmigaForeverStart activity = Start.run("Yes");
		TextView view = activity.findViewById(R.id.textViewMain);
		String shown = view.getText().toString();
		clickLink(view, "file index");
		assertTrue(view.getText().toString().startsWith(activity.getString(R.string.file_listing)));
		clickLink(view, "Back");
		// Following "Back" must bring back exactly the text that was shown before.
		assertEquals(shown, view.getText().toString());
		assertTrue(shown.startsWith("Welcome"));

		Spanned text = readme(activity);
		// Every URL span that covers the first character of the address must carry an "http" URL.
		int web = text.toString().indexOf("www.example.com");
		URLSpan[] spans = text.getSpans(web, web + 1, URLSpan.class);
		assertTrue(spans.length > 0);
		for (URLSpan span : spans) {
			assertTrue(span.getURL().startsWith("http"));
		}
	}

	private static void clickLink(TextView view, String label) {
		Spanned text = (Spanned) view.getText();
		// lastIndexOf picks the last place the label appears, such as the "Back" link at the end
		// of the index. If the label is absent, at is -1 and the assertion below fails with the
		// label in its message.
		int at = text.toString().lastIndexOf(label);
		ClickableSpan[] links = text.getSpans(at, at + 1, ClickableSpan.class);
		assertTrue("no link " + label, links.length > 0);
		links[0].onClick(view);
	}

	@Test
	public void inlineImagesLoadFromAssetsAndAMissingOneKeepsThePlaceholder() throws Exception {
		AmigaForeverStart activity = Start.run("Yes");
		Spanned text = readme(activity);
		ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
		assertTrue(images.length > 0);
		for (ImageSpan image : images) {
			Drawable d = image.getDrawable();
			// Level 1 and 16-pixel bounds are what LoadImage.onPostExecute sets once a bitmap has
			// decoded.
			assertEquals(1, d.getLevel());
			assertEquals(16, ((BitmapDrawable) d.getCurrent()).getBitmap().getWidth());
			assertEquals(16, d.getBounds().width());
		}

		Drawable missing = activity.getDrawable("img/missing.png");
		Drawable found = activity.getDrawable("img/sd.png");
		// The load runs in the background, so this polls for at most 500 rounds of 10 ms while
		// running the main looper.
		for (int i = 0; i < 500 && found.getLevel() != 1; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(1, found.getLevel());
		// The missing asset gives no bitmap, so its drawable keeps level 0 and empty bounds.
		assertEquals(0, missing.getLevel());
		assertEquals(0, missing.getBounds().width());
	}
}
