/*
 * Robolectric tests that drive the merge-images screen the way a user would. Each test starts a
 * fresh activity from the launcher intent and then acts on it: it answers ACTION_PICK requests
 * with served pictures, moves the seek bars, drags the small picture, answers the merge dialog and
 * saves. The helpers share no state. idle() runs the main looper after any step whose effect is
 * posted rather than applied at once. The expected values come from the screen's defaults: a blue
 * face1, a yellow 100 by 100 face2, the size bar at 100 and the rotation bar at 0.
 */
package com.hs.hovsep.inedit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels: the merge draws with Canvas
public class ImagePageActivityTest {

    private static final int BLUE = Color.BLUE;     // ee, face1's default
    private static final int YELLOW = Color.YELLOW; // moon, face2's default

    /** Starts the activity that the launcher intent resolves to, as the launcher would. */
    private ImagePageActivity start() throws Exception {
        // Resolving the launcher intent also checks that the manifest sends the launcher to
        // ImagePageActivity. If another activity is the launcher, the cast throws
        // ClassCastException. setup() runs create, start and resume and makes the window visible,
        // so views have laid-out sizes before any assertion.
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return (ImagePageActivity) Robolectric.buildActivity(type, launch).setup().get();
    }

    private static int colour(ImageView view) {
        // Only the top-left pixel is read, which is enough for the solid-colour defaults. The cast
        // fails if the view holds a drawable other than a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted layout changes, dialog showing and
        // button handlers finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view, checks the picker it opens, and answers it. */
    private static void pick(ImagePageActivity activity, View view, int resultCode, Uri uri) {
        view.performClick();
        // Returns null if the click started no activity for result, so the next line then fails
        // with a NullPointerException rather than an assertion error.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals("image/*", started.intent.getType());
        // The result is delivered as if the picker had answered. A cancel still carries an Intent,
        // whose data is just null.
        shadowOf(activity).receiveResult(started.intent, resultCode, new Intent().setData(uri));
        idle();
    }

    /** A picture of the given size, served under a content URI. */
    private static Uri served(int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The bitmap is left blank, so every pixel is transparent; only its size matters to the
        // tests. PNG ignores the quality argument of 100.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/picked/" + width + "x" + height);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, and meta state is 0. x and y are in the
        // coordinates of the view the event is dispatched to.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static AlertDialog mergeDialog(ImagePageActivity activity) {
        activity.mergeBut.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the message confirms that the latest dialog is the merge question and not some
        // other dialog.
        assertEquals("You want to merge images?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private static void merge(ImagePageActivity activity) {
        mergeDialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void start_showsTheScreenWithItsDefaults() throws Exception {
        ImagePageActivity activity = start();
        TextView title = activity.findViewById(R.id.toolbar_title);
        // Prints which activity started and its title, to help when the launcher resolves to an
        // unexpected screen.
        System.out.println("Started " + activity.getLocalClassName() + ": " + title.getText());
        assertEquals("Merge images", title.getText().toString());
        assertEquals(BLUE, colour(activity.face1));
        assertEquals(YELLOW, colour(activity.face2));
        assertEquals(100, activity.face2.getWidth());
        assertEquals(100, activity.face2.getHeight());
        assertEquals(0, activity.face2.getRotation(), 0);
        // The size bar's range depends on the display: half the default display's width. Its
        // starting progress of 100 matches face2's 100 px sides.
        assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth() / 2, activity.sek.getMax());
        assertEquals(100, activity.sek.getProgress());
        assertEquals(360, activity.sekVer.getMax());
        assertEquals(0, activity.sekVer.getProgress());
        // Starting the screen is expected to request the external storage write permission, which
        // the save step needs.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void back_finishesTheScreen() throws Exception {
        ImagePageActivity activity = start();
        activity.findViewById(R.id.toolbar_back_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chooseBackground_showsPickedImageOrSaysWhyNot() throws Exception {
        ImagePageActivity activity = start();
        pick(activity, activity.face1, Activity.RESULT_OK, served(30, 20));
        // A successful pick replaces face1's picture with the decoded image at its own size, here
        // 30 by 20.
        Bitmap shown = ((BitmapDrawable) activity.face1.getDrawable()).getBitmap();
        assertEquals(30, shown.getWidth());
        assertEquals(20, shown.getHeight());

        pick(activity, activity.face1, Activity.RESULT_CANCELED, null);
        assertEquals("You haven't picked Image", ShadowToast.getTextOfLatestToast());

        pick(activity, activity.face1, Activity.RESULT_OK, Uri.fromFile(new File("/no/such/image.png")));
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        // A failed load must leave the previously shown bitmap in place.
        assertEquals(shown, ((BitmapDrawable) activity.face1.getDrawable()).getBitmap());
    }

    @Test
    public void chooseSmallPicture_showsPickedImageOrSaysWhyNot() throws Exception {
        ImagePageActivity activity = start();
        pick(activity, activity.chooseImageBut, Activity.RESULT_OK, served(12, 34));
        Bitmap shown = ((BitmapDrawable) activity.face2.getDrawable()).getBitmap();
        assertEquals(12, shown.getWidth());
        assertEquals(34, shown.getHeight());
        // The small-picture button changes only face2; face1 keeps its blue default.
        assertEquals(BLUE, colour(activity.face1));

        pick(activity, activity.chooseImageBut, Activity.RESULT_OK, Uri.fromFile(new File("/no/such/image.png")));
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resizeAndRotate_changeTheSmallPicture() throws Exception {
        ImagePageActivity activity = start();
        activity.sek.setProgress(60);
        activity.sekVer.setProgress(45);
        // The new sizes come from a layout pass, so the looper must run before width and height
        // are read.
        idle();
        // Size progress 60 gives face2 60 px on both sides, and rotation progress 45 turns it by
        // 45 degrees.
        assertEquals(60, activity.face2.getWidth());
        assertEquals(60, activity.face2.getHeight());
        assertEquals(45, activity.face2.getRotation(), 0);
    }

    @Test
    public void drag_followsTheFingerWithinTheBackground() throws Exception {
        ImagePageActivity activity = start();
        ImageView face2 = activity.face2;
        touch(face2, MotionEvent.ACTION_DOWN, 50, 50);
        touch(face2, MotionEvent.ACTION_MOVE, 150, 100);
        // face2 starts at (0, 0). The finger moves from (50, 50) to (150, 100), an offset of (100,
        // 50), so the view lands at x 100 and y 50.
        assertEquals(100, face2.getX(), 0);
        assertEquals(50, face2.getY(), 0);

        // Far past face1's left edge and bottom: held at the left edge, 5 px above the bottom.
        touch(face2, MotionEvent.ACTION_MOVE, -500, 5000);
        assertEquals(activity.face1.getLeft(), face2.getX(), 0);
        assertEquals(activity.face1.getHeight() - 5 - face2.getHeight(), face2.getY(), 0);
    }

    @Test
    public void merge_drawsSmallPictureOntoBackgroundOnlyAfterYes() throws Exception {
        ImagePageActivity activity = start();
        AlertDialog dialog = mergeDialog(activity);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Answering no draws nothing and leaves the editing controls as they were.
        assertNull(activity.mergedImageView.getDrawable());
        assertEquals(View.VISIBLE, activity.face1.getVisibility());
        assertTrue(activity.mergeBut.isEnabled());

        // face2, turned 45 degrees at (0, 0), becomes a diamond around its centre over face1's left part.
        activity.sekVer.setProgress(45);
        merge(activity);
        Bitmap merged = ((BitmapDrawable) activity.mergedImageView.getDrawable()).getBitmap();
        // The merged bitmap takes face1's size, whatever face2's size or rotation.
        assertEquals(activity.face1.getWidth(), merged.getWidth());
        assertEquals(activity.face1.getHeight(), merged.getHeight());
        // face2's centre sits at x 50 in the parent's coordinates; subtracting face1's left edge
        // converts this to a column of the merged bitmap.
        int centreX = 50 - activity.face1.getLeft();
        // The diamond's half-diagonal is 100 times the square root of 2, divided by 2, or about
        // 70.7 px. A point is yellow when its distances from the centre along x and y add up to
        // 70.7 or less.
        assertEquals(YELLOW, merged.getPixel(centreX, 50));
        assertEquals(YELLOW, merged.getPixel(centreX + 60, 50)); // past the unturned square's side
        // This point is 45 px right of the centre and 47 px above it. The distances add up to 92,
        // which is more than 70.7, so the point is outside the diamond.
        assertEquals(BLUE, merged.getPixel(centreX + 45, 3));    // the unturned square's corner
        // Ninety px along the centre row is past the 70.7 px tip, so the background shows.
        assertEquals(BLUE, merged.getPixel(centreX + 90, 50));
        // After a merge, the pictures and both bars are hidden and the editing buttons are
        // disabled. imageSaveBut is not in either list and stays usable.
        for (View hidden : new View[]{activity.face1, activity.face2, activity.sek, activity.sekVer}) {
            assertEquals(View.INVISIBLE, hidden.getVisibility());
        }
        for (View disabled : new View[]{activity.mergeBut, activity.chooseImageBut, activity.cancelBt}) {
            assertFalse(disabled.isEnabled());
        }
    }

    @Test
    public void save_writesTheMergedImageAsJpeg() throws Exception {
        ImagePageActivity activity = start();
        File downloads = new File(Environment.getExternalStorageDirectory(), "Downloads");
        activity.imageSaveBut.performClick();
        // Saving before any merge only shows a toast and does not create the Downloads folder.
        assertEquals("No image merged...", ShadowToast.getTextOfLatestToast());
        assertFalse(downloads.exists());

        merge(activity);
        // A plain file named Downloads takes the folder's place, so the save cannot write its
        // output there.
        assertTrue(downloads.createNewFile()); // a file where the folder goes: nothing can be written
        activity.imageSaveBut.performClick();
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        // A failed save must not hand any path to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        assertTrue(downloads.delete());

        activity.imageSaveBut.performClick();
        assertEquals("Image saved successfully into Download...", ShadowToast.getTextOfLatestToast());
        File[] saved = downloads.listFiles();
        // Exactly one file is written, a JPEG with face1's dimensions.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        Bitmap jpeg = BitmapFactory.decodeStream(new FileInputStream(saved[0]));
        assertEquals(activity.face1.getWidth(), jpeg.getWidth());
        assertEquals(activity.face1.getHeight(), jpeg.getHeight());
        // The saved file's path must be the only path passed to the media scanner.
        assertEquals(Collections.singleton(saved[0].getPath()), ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void cancel_bringsBackTheDefaults() throws Exception {
        ImagePageActivity activity = start();
        pick(activity, activity.face1, Activity.RESULT_OK, served(30, 20));
        pick(activity, activity.chooseImageBut, Activity.RESULT_OK, served(12, 34));
        activity.sekVer.setProgress(90);
        activity.face2.setX(70);
        activity.face2.setY(30);

        // Cancel puts face2 back at (0, 0) with no rotation, 100 by 100 and yellow, restores the
        // blue face1, and sets the size bar to 40.
        activity.cancelBt.performClick();
        idle();
        assertEquals(0, activity.sekVer.getProgress());
        assertEquals(40, activity.sek.getProgress());
        assertEquals(0, activity.face2.getX(), 0);
        assertEquals(0, activity.face2.getY(), 0);
        assertEquals(0, activity.face2.getRotation(), 0);
        assertEquals(100, activity.face2.getWidth());
        assertEquals(100, activity.face2.getHeight());
        assertEquals(YELLOW, colour(activity.face2));
        assertEquals(BLUE, colour(activity.face1));
    }
}
