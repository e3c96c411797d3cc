/*
 * Lets the user lay one picture over another, drag, resize and rotate the top one, then flatten
 * both into a single bitmap and save it as a JPEG. Tapping the background view or the choose
 * button opens a gallery picker, and the shared imagViewName field tells onActivityResult which
 * view gets the decoded bitmap. Two seek bars set the overlay's square size and its angle. A touch
 * listener drags the overlay, first clamping it to the screen and then to the background's
 * horizontal span and bottom edge. Merging draws both views' drawing caches onto one canvas at
 * their relative offset and shows the result, and saving writes that result to external storage
 * and asks the media scanner to index it.
 */
package com.hs.hovsep.inedit;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class ImagePageActivity extends AppCompatActivity {

    /**
     * Request code passed to both picker launches; onActivityResult does not compare it and routes
     * on imagViewName instead.
     */
    private static final int GALLERY_REQUEST = 1;
    public ImageView face1, face2;
    public Button imageSaveBut, mergeBut, cancelBt, chooseImageBut;
    public SeekBar sek, sekVer;
    public ImageView mergedImageView;

    int windowwidth;
    int windowheight;

    /**
     * x_cord and y_cord hold the last raw touch point in screen coordinates. gapX and gapY hold
     * the finger's offset from the view's top-left, taken at ACTION_DOWN, so the view does not
     * jump to put its corner under the finger.
     */
    float x_cord, y_cord;
    float gapX, gapY;
    /**
     * prog is the overlay's side length in pixels and mirrors the size seek bar; progAngel is its
     * rotation in degrees, from 0 to 360.
     */
    public int prog = 100;
    public int progAngel = 0;

    /**
     * Holds "big" or "small", set just before a picker opens; while it is null every picker result
     * falls through to the "haven't picked" toast.
     */
    private String imagViewName;

    /**
     * imgLeft and imgRight bound the background horizontally, computed on each move as if the
     * background view is centered in the display width.
     */
    public float imgRight;

    public float imgLeft;
    public float imgBottom;
    /**
     * Display width, read once in onCreate and used both for the size bar's maximum and for the
     * background bounds.
     */
    public int width;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_page_kitkat);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }

        ImageView backButton = findViewById(R.id.toolbar_back_button);
        TextView titleText = findViewById(R.id.toolbar_title);
        titleText.setText(getResources().getString(R.string.image_merge_page_title));

        backButton.setOnClickListener(v -> onBackPressed());

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);


        width = getWindowManager().getDefaultDisplay().getWidth();

        windowwidth = getWindowManager().getDefaultDisplay().getWidth();
        windowheight = getWindowManager().getDefaultDisplay().getHeight();


        face1 = findViewById(R.id.face1_imageView);
        face2 = findViewById(R.id.face2_imageView);
        imageSaveBut = findViewById(R.id.imageSaveBut);

        // Starts the overlay as a 100 by 100 square; these params carry no layout rules, so it
        // sits at the parent's top-left until dragged.
        face2.setLayoutParams(new RelativeLayout.LayoutParams(prog, prog));
        face2.setRotation(progAngel);

        mergedImageView = findViewById(R.id.imageView3);
        mergeBut = findViewById(R.id.buttSave);
        chooseImageBut = findViewById(R.id.cousImg);
        cancelBt = findViewById(R.id.cancel);

        sek = findViewById(R.id.seekBar4);
        // The overlay can grow to half the display width, for example 540 px on a 1080 px wide
        // display.
        sek.setMax(width / 2);
        sek.setProgress(prog);

        sekVer = findViewById(R.id.seekBar);
        sekVer.setMax(360);
        sekVer.setProgress(progAngel);

        // Raises the overlay above the background so it draws on top and receives touches first.
        face2.bringToFront();

        mergeBut.setX(1);

        attachDragDropListener(face2);

        mergeBut.setOnClickListener(v -> {

            new AlertDialog.Builder(this, R.style.MyDialogTheme)
                    .setTitle("Merging images").setMessage("You want to merge images?")
                    .setNegativeButton("NO", (dialog, which) -> dialog.dismiss())
                    .setPositiveButton("YES", (dialog, which) -> {
                        // The caches hold what each view renders at its on-screen size, without
                        // the view's rotation property, so the angle is applied again with a
                        // matrix.
                        face1.buildDrawingCache();
                        face2.buildDrawingCache();

                        Matrix matrix = new Matrix();
                        matrix.postRotate(progAngel, face2.getX(), face2.getY());

                        Bitmap backgroundImage = face1.getDrawingCache();
                        Bitmap bmp2 = face2.getDrawingCache();

                        bmp2.setHasAlpha(true);
                        // Rotation enlarges the bounding box: a 100 by 100 overlay at 45 degrees
                        // becomes about 141 by 141. The next two lines then move the view by 50
                        // minus 70, which is -20 px on each axis, so the larger box keeps the same
                        // center.
                        Bitmap bmp2Rotated = Bitmap.createBitmap(bmp2, 0, 0,
                                bmp2.getWidth(), bmp2.getHeight(), matrix, true);
                        face2.setX(face2.getX() + face2.getWidth() / 2 - bmp2Rotated.getWidth() / 2);
                        face2.setY(face2.getY() + face2.getHeight() / 2 - bmp2Rotated.getHeight() / 2);
                        // The draw offset is read from face2's shifted position, so the shift
                        // above has to happen first.
                        Bitmap mergedImages = createSingleImageFromMultipleImages(backgroundImage, bmp2Rotated);
                        mergedImageView.setImageBitmap(mergedImages);

                        // After a merge only the save button stays active, and the controls are
                        // drawn with the disabled background.
                        face1.setVisibility(View.INVISIBLE);
                        face2.setVisibility(View.INVISIBLE);
                        sek.setVisibility(View.INVISIBLE);
                        sekVer.setVisibility(View.INVISIBLE);

                        mergeBut.setEnabled(false);
                        chooseImageBut.setEnabled(false);
                        cancelBt.setEnabled(false);

                        mergeBut.setBackground(getResources().getDrawable(R.drawable.background_unenable, null));
                        chooseImageBut.setBackground(getResources().getDrawable(R.drawable.background_unenable, null));
                        cancelBt.setBackground(getResources().getDrawable(R.drawable.background_unenable, null));

                    })
                    .show();
        });

        imageSaveBut.setOnClickListener(v -> {
            // A null drawable means no merge has been shown yet.
            if (mergedImageView.getDrawable() != null) {
                mergedImageView.buildDrawingCache();
                Bitmap bm = mergedImageView.getDrawingCache();
                OutputStream fOutputStream = null;
                File file = null;
                File outFile = null;
                try {
                    // mkdirs's result is not checked; if the folder cannot be made, opening the
                    // stream throws and the first catch shows the toast and returns.
                    file = new File(Environment.getExternalStorageDirectory() + File.separator + "/Downloads" + File.separator);
                    file.mkdirs();

                    // The name comes from the current date string, which has one-second
                    // resolution, so two saves in the same second write the same file.
                    String fileName = new Date().toString() + ".jpg";
                    outFile = new File(file, fileName);

                    fOutputStream = new FileOutputStream(outFile);
                } catch (Exception e) {
                    Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    // Quality 100 is JPEG's highest setting, and any transparency in the merged
                    // bitmap is dropped in this format.
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);

                    fOutputStream.flush();
                    fOutputStream.close();
                    Toast.makeText(this, "Image saved successfully into Download...", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }

                // The media scan is requested after the second try block, whether or not the write
                // succeeded.
                MediaScannerConnection.scanFile(getApplication(),
                        new String[]{outFile.getPath()},
                        null,
                        (path, uri) -> Log.i("ContentValues", "Scanned " + path));

            } else {
                Toast.makeText(this, "No image merged...", Toast.LENGTH_SHORT).show();
            }
        });

        sek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The same value sets width and height, so the overlay stays square; the new
                // params also replace any earlier params on the view.
                prog = i;
                face2.setLayoutParams(new RelativeLayout.LayoutParams(prog, prog));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        sekVer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // setRotation turns the view about its pivot, which by default is its center.
                progAngel = i;

                face2.setRotation(progAngel);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });



        // Tapping the background picks its replacement; the "big" tag sends the result to face1.
        face1.setOnClickListener(v -> {
            imagViewName = "big";

            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, GALLERY_REQUEST);

        });

        chooseImageBut.setOnClickListener(v -> {
            imagViewName = "small";

            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, GALLERY_REQUEST);
        });

        cancelBt.setOnClickListener(v -> {
            // setProgress fires the size listener, so prog becomes 40 and the overlay is briefly
            // 40 by 40 until the explicit 100 by 100 params below replace it.
            sekVer.setProgress(0);
            sek.setProgress(40);
            face2.setX(0);
            face2.setY(0);
            face2.setRotation(0);
            face2.setLayoutParams(new RelativeLayout.LayoutParams(100, 100));
            face2.setImageDrawable(getDrawable(R.drawable.moon));
            face1.setImageDrawable(getDrawable(R.drawable.ee));
        });
    }

    /**
     * The result has the background's size and config. The overlay is drawn at its offset from the
     * background view, so any part outside those bounds is clipped.
     */
    private Bitmap createSingleImageFromMultipleImages(Bitmap firstImage, Bitmap secondImage) {
        Bitmap result = null;
        result = Bitmap.createBitmap(firstImage.getWidth(), firstImage.getHeight(), firstImage.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(firstImage, 0f, 0f, null);
        canvas.drawBitmap(secondImage, face2.getX() - face1.getX(), face2.getY() - face1.getY(), null);
        return result;
    }

    private void attachDragDropListener(ImageView view) {
        // Returning true consumes every event of the gesture, so the overlay's own click handling
        // never runs.
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:

                    x_cord = event.getRawX();
                    y_cord = event.getRawY();

                    // Example: a touch at raw (300, 500) on a view at (250, 420) gives a gap of
                    // (50, 80).
                    gapX = x_cord - view.getX();
                    gapY = y_cord - view.getY();

                    break;

                case MotionEvent.ACTION_MOVE:

                    x_cord = event.getRawX();
                    y_cord = event.getRawY();

                    // Keep the dragged view on screen
                    if (x_cord > windowwidth - (view.getWidth() - gapX)) {

                        // With windowwidth 1080, view width 100 and gapX 50, x_cord is capped at
                        // 1030, so the view's x stops at 980 and its right edge at 1080.
                        x_cord = windowwidth - (view.getWidth() - gapX);
                    }
                    if (y_cord > windowheight - (view.getHeight() - gapY)) {

                        y_cord = windowheight - (view.getHeight() - gapY);
                    }
                    if (x_cord < 0 + gapX) {

                        // Stops the view's left or top edge from passing the screen's 0 line.
                        x_cord = 0 + gapX;
                    }
                    if (y_cord < 0 + gapY) {

                        y_cord = 0 + gapY;
                    }
                    view.setX(x_cord - gapX);
                    view.setY(y_cord - gapY);



                    // Keep the dragged view inside the background image bounds
                    imgLeft = (width - face1.getWidth()) / 2;
                    // Example: a 1080 px display and an 800 px wide background view give imgLeft
                    // 140 and imgRight 940. The subtraction is integer division on view widths,
                    // not on the picture drawn inside the view.
                    imgRight = width - imgLeft;
                    // Uses the view's y after the screen clamp. The bottom limit below is face1's
                    // height minus a 5 px margin, so the background's top is taken as y 0.
                    imgBottom = view.getY() + face2.getHeight();

                    if (view.getX() <= imgLeft) {
                        view.setX(imgLeft);
                        view.setY(y_cord - gapY);
                        Log.d("Hello", "Left");
                    }
                    if (view.getX() + face2.getWidth() >= imgRight) {
                        view.setX(imgRight - face2.getWidth());
                        view.setY(y_cord - gapY);
                        Log.d("Hello", "Right");
                    }
                    if (imgBottom >= face1.getHeight() - 5) {
                        view.setX(x_cord - gapX);
                        view.setY(face1.getHeight() - 5 - face2.getHeight());
                        Log.d("Hello", "Bottom");
                    }
                    // These checks repeat the combined clamps so that both axes are held when the
                    // overlay is pushed into a bottom corner.
                    if (view.getX() <= imgLeft && imgBottom >= face1.getHeight() - 5) {
                        view.setX(imgLeft);
                        view.setY(face1.getHeight() - 5 - face2.getHeight());
                        Log.d("Hello", "Bottom Corner");
                    }
                    if (view.getX() + face2.getWidth() >= imgRight && imgBottom >= face1.getHeight() - 5) {
                        view.setX(imgRight - face2.getWidth());
                        view.setY(face1.getHeight() - 5 - face2.getHeight());
                    }
                    break;

                default:
                    break;
            }
            return true;
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The whole picked image is decoded at full size before it is shown in the target view.
        if (resultCode == RESULT_OK && "big".equals(imagViewName)) {
            try {
                final Uri imageUri = data.getData();
                final InputStream imageStream = getContentResolver().openInputStream(imageUri);
                final Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
                face1.setImageBitmap(selectedImage);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(ImagePageActivity.this, "Something went wrong", Toast.LENGTH_LONG).show();
            }

        } else if (resultCode == RESULT_OK && "small".equals(imagViewName)) {
            try {
                final Uri imageUri = data.getData();
                final InputStream imageStream = getContentResolver().openInputStream(imageUri);
                final Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
                face2.setImageBitmap(selectedImage);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(ImagePageActivity.this, "Something went wrong", Toast.LENGTH_LONG).show();
            }

        } else {
            // Shown when the picker returns without RESULT_OK, and also when no tag has been set.
            Toast.makeText(ImagePageActivity.this, "You haven't picked Image", Toast.LENGTH_LONG).show();
        }
    }
}
