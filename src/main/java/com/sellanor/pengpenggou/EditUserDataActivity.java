/*
 * Lets the user edit nickname, gender, birth date and avatar, then sends them to the server.
 * onResume loads the saved profile, shows its icon and fills the form once.
 * onClickToChangeUserIcon opens a chooser whose buttons start the camera or the gallery, both
 * pointing at one crop file held in imageUri. onActivityResult passes camera shots on to cropping,
 * decodes the cropped file into picSource and tags the icon view "changed". onClickToCommitChange
 * validates the form and starts SetUserDataAsyncTask, which uploads the fields plus picSource only
 * when that tag is set, then saves the returned profile and closes the screen.
 */
package com.sellanor.pengpenggou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.sellanor.pengpenggou.config.BaseBaseActivity;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.http.Seeker;
import com.sellanor.pengpenggou.models.MyUserProfile;
import com.sellanor.pengpenggou.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class EditUserDataActivity extends BaseBaseActivity
{

    private ProgressDialog progressDialog;
    private ImageView imageViewUserIcon;
    private ImageButton imageButtonChangeIcon;
    private EditText editTextNickname;
    private Spinner spinnerGender, spinnerYear, spinnerMonth, spinnerDate;
    /**
     * One fixed file URI is shared by camera capture and crop output, so every step of the picture
     * flow reads and writes the same file.
     */
    private static final String CROP_PHOTO_FIEL_PATH = "file:///sdcard/user_avatar_crop.jpg";
    /**
     * Request codes that let onActivityResult tell a finished crop from a finished camera shot.
     */
    private static final int PICTURE_CROPTED = 1001;
    private static final int TAKE_PICTURE_FROM_CAMERA = 1002;
    private Dialog uploadDialog, choosePictureDialog;
    private ContentResolver contentResolver;
    /**
     * Set by the camera and gallery listeners and cleared after a successful crop decode; a null
     * value in the crop result takes the error-logging branch.
     */
    private Uri imageUri;
    /**
     * The cropped avatar; it is uploaded only while the icon view's tag is "changed".
     */
    private Bitmap picSource;
    private byte[] picContentArray;
    /**
     * Loaded from resources in onCreate; entry 0 of each array is treated as "nothing chosen" by
     * validation and is also the fallback position in getPositionInArray.
     */
    private String[] arrayGender, arrayYear, arrayMonth, arrayDate;
    /**
     * Guards the one-time filling of the form in onResume.
     */
    private boolean formFilled;

    private View.OnClickListener galleryClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Points imageUri at the crop file before the picker starts, so the PICTURE_CROPTED
            // result can decode it from there.
            imageUri = Uri.parse(CROP_PHOTO_FIEL_PATH);
            Utils.chooseAndCropPhoto(EditUserDataActivity.this, 1, 1, 300, 300,
                    true, false, imageUri, true, PICTURE_CROPTED);
            choosePictureDialog.dismiss();
        }
    };
    private View.OnClickListener uploadQuitClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // One listener serves both dialogs' cancel buttons; the clicked view's id picks which
            // dialog to close.
            if (v.getId() == R.id.imageButtonCancelUpload)
            {
                uploadDialog.cancel();
                uploadDialog.dismiss();
            }

            if (v.getId() == R.id.imageButtonCancelAction)
            {
                choosePictureDialog.cancel();
                choosePictureDialog.dismiss();
            }
        }
    };
    private View.OnClickListener cameraClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            imageUri = Uri.parse(CROP_PHOTO_FIEL_PATH);
            // EXTRA_OUTPUT makes the camera write the full image to the crop file; the
            // TAKE_PICTURE_FROM_CAMERA result then sends that file to cropping.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, TAKE_PICTURE_FROM_CAMERA);
            choosePictureDialog.dismiss();
        }
    };

    /**
     * Inflates the chooser layout and wires its camera, gallery and cancel buttons to the
     * listeners above.
     */
    private View getAddPictureDialogCustomLayout()
    {
        View chooseWhich = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.alert_to_add_picture, null);

        View imageButtonTakeFromCamera = chooseWhich.findViewById(R.id.imageButtonTakePicture);
        imageButtonTakeFromCamera.setOnClickListener(cameraClickListener);
        View imageButtonGetGalleryPicture = chooseWhich
                .findViewById(R.id.imageButtonGetGalleryPicture);
        imageButtonGetGalleryPicture.setOnClickListener(galleryClickListener);

        View imageButtonCancelAction = chooseWhich.findViewById(R.id.imageButtonCancelAction);
        imageButtonCancelAction.setOnClickListener(uploadQuitClickListener);
        return chooseWhich;

    }

    /**
     * The checks run in order and the first failure shows a toast and stops, so only one missing
     * field is reported per tap.
     */
    public void onClickToCommitChange(View v)
    {

        String username = editTextNickname.getText().toString();
        String gender = spinnerGender.getSelectedItem().toString();
        String year = spinnerYear.getSelectedItem().toString();
        String month = spinnerMonth.getSelectedItem().toString();
        String date = spinnerDate.getSelectedItem().toString();

        if (username == null || username.equals(""))
        {
            Toast.makeText(this, myResourcesManager.getString(R.string.need_nickname), Toast.LENGTH_LONG).show();
        }
        else if (gender.equals(arrayGender[0]))
        {
            Toast.makeText(this, myResourcesManager.getString(R.string.need_gender), Toast.LENGTH_LONG).show();
        }
        else if (year.equals(arrayYear[0]))
        {
            Toast.makeText(this, myResourcesManager.getString(R.string.need_birth_year), Toast.LENGTH_LONG).show();
        }
        else if (month.equals(arrayMonth[0]))
        {
            Toast.makeText(this, myResourcesManager.getString(R.string.need_birth_month), Toast.LENGTH_LONG).show();
        }
        else if (date.equals(arrayDate[0]))
        {
            Toast.makeText(this, myResourcesManager.getString(R.string.need_birth_date), Toast.LENGTH_LONG).show();
        }
        else
        {

            // Gender is sent as a code: entry 1 gives "1", entry 2 gives "2", and any other entry
            // gives "0". onResume maps these codes back to positions.
            if (gender.equals(arrayGender[1]))
            {
                gender = "1";
            }
            else if(gender.equals(arrayGender[2]))
            {
                gender = "2";
            }
            else{
                gender = "0";
            }

            // The birth date is the three selected texts joined by hyphens; for example, year
            // 1990, month 5 and day 12 give "1990-5-12".
            String birth = spinnerYear.getSelectedItem().toString() + "-"
                    + spinnerMonth.getSelectedItem().toString() + "-"
                    + spinnerDate.getSelectedItem().toString();


            // The task reloads the saved profile itself, so the field passed here is used only to
            // make that call.
            new SetUserDataAsyncTask(myUserProfile, username, gender, birth).execute();

        }

    }

    public void onClickToGoBack(View v)
    {
        finish();
    }

    public void onClickToChangeUserIcon(View v)
    {

        // requestWindowFeature must come before show(), and the custom layout is set on the window
        // after show(), because AlertDialog installs its own content while it is being shown.
        choosePictureDialog = new AlertDialog.Builder(this).setTitle("Complete Action Using").create();
        choosePictureDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        choosePictureDialog.show();
        choosePictureDialog.getWindow().setContentView(getAddPictureDialogCustomLayout());
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams, so
     * the caller must not use inStream afterwards.
     */
    private byte[] readStream(InputStream inStream) throws Exception
    {
        byte[] buffer = new byte[1024];
        int len = -1;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        while ((len = inStream.read(buffer)) != -1)
        {
            outStream.write(buffer, 0, len);
        }
        byte[] data = outStream.toByteArray();
        outStream.close();
        inStream.close();
        return data;

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_user_data);

        imageViewUserIcon = (ImageView) findViewById(R.id.imageViewUserIcon);
        imageButtonChangeIcon = (ImageButton) findViewById(R.id.imageButtonChangeIcon);
        editTextNickname = (EditText) findViewById(R.id.editTextNickname);
        spinnerGender = (Spinner) findViewById(R.id.spinnerGender);
        spinnerYear = (Spinner) findViewById(R.id.spinnerYear);
        spinnerMonth = (Spinner) findViewById(R.id.spinnerMonth);
        spinnerDate = (Spinner) findViewById(R.id.spinnerDate);


        arrayGender = getResources().getStringArray(R.array.gender);
        arrayYear = getResources().getStringArray(R.array.year_options);
        arrayMonth = getResources().getStringArray(R.array.month_options);
        arrayDate = getResources().getStringArray(R.array.day_options);

        // The spinners use the same arrays that validation compares against, so positions and
        // texts stay in step.
        spinnerGender.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, arrayGender));
        spinnerYear.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, arrayYear));
        spinnerMonth.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, arrayMonth));
        spinnerDate.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, arrayDate));

        // A single progress dialog is created here and reused by every SetUserDataAsyncTask.
        progressDialog = new ProgressDialog(this);

    }

    @Override
    public void onResume()
    {
        super.onResume();

        myUserProfile = myUserProfile.getMySavedUserProfile(this);


        // A non-null tag means a freshly cropped icon is on screen, so the saved picture is loaded
        // only when no new one has been picked.
        if (myUserProfile.picFile != null && imageViewUserIcon.getTag() == null)
        {
            imageLoader2.displayImageForUserIconPicture(myUserProfile.picFile, imageViewUserIcon, StaticDef.QUALITY_MEDIUM);
        }

        // The form is filled from the saved profile on the first resume only, so coming back from
        // the camera, gallery or crop screen keeps the user's unsaved edits.
        if (formFilled)
        {
            return;
        }
        formFilled = true;

        // A null gender leaves the spinner on its default position; any code other than "1" or "2"
        // selects entry 0.
        if(myUserProfile.gender != null){
            if(myUserProfile.gender.equals("1")){
                spinnerGender.setSelection(1);
            }
            else if(myUserProfile.gender.equals("2")){
                spinnerGender.setSelection(2);
            }
            else{
                spinnerGender.setSelection(0);
            }
        }

        if(myUserProfile.username != null){
            editTextNickname.setText(myUserProfile.username);
        }

        // Zero marks an unset part of the date. A value missing from the array, for example month
        // 3 against an entry "03", falls back to position 0, and validation will then ask for it
        // again.
        if(myUserProfile.dateOfBirthYear != 0){
            spinnerYear.setSelection(getPositionInArray(arrayYear, String.valueOf(myUserProfile.dateOfBirthYear)));
        }

        if(myUserProfile.dateOfBirthMonth != 0){
            spinnerMonth.setSelection(getPositionInArray(arrayMonth, String.valueOf(myUserProfile.dateOfBirthMonth)));
        }

        if(myUserProfile.dateOfBirthDay != 0){
            spinnerDate.setSelection(getPositionInArray(arrayDate, String.valueOf(myUserProfile.dateOfBirthDay)));
        }


    }

    /**
     * Linear search that returns the index of the first entry equal to param, or 0 when there is
     * none.
     */
    private int getPositionInArray(String[] array, String param){

        for(int i=0; i<array.length; i++){

            if(array[i].equals(param)){
                return i;
            }

        }

        return 0;

    }

    /**
     * Shows the progress dialog, uploads the form fields and optional icon through Seeker off the
     * main thread, then on the main thread either reports the failure or saves the result and
     * finishes.
     */
    class SetUserDataAsyncTask extends AsyncTask<Void, Void, MyUserProfile>
    {

        private MyUserProfile myUserProfile;
        private String gender;
        private String username;
        private String date_of_birth;

        public SetUserDataAsyncTask(MyUserProfile p, String username, String gender, String date_of_birth)
        {
            // Works on a freshly loaded copy of the saved profile; p is used only to call
            // getMySavedUserProfile.
            myUserProfile = p.getMySavedUserProfile(EditUserDataActivity.this);
            this.username = username;
            this.gender = gender;
            this.date_of_birth = date_of_birth;
        }

        @Override
        protected MyUserProfile doInBackground(Void... params)
        {
            Log.d(getClass().getSimpleName(), "doInBackground: " + Thread.currentThread().getName());
            MyUserProfile profile = null ;
            // The icon goes up only when a crop has tagged the view and decoded a bitmap;
            // otherwise null is passed in its place.
            if ("changed".equals(imageViewUserIcon.getTag()) && picSource != null)
            {
               profile = new Seeker(myUserProfile).setUserDataAndIcon(username, gender, date_of_birth, picSource);
            }
            else
            {
               profile = new Seeker(myUserProfile).setUserDataAndIcon(username, gender, date_of_birth, null);
            }
            return profile;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(MyUserProfile result)
        {

            // A null result means the request failed; the progress dialog is dismissed at the end
            // of every branch.
            if (result == null)
            {
                Toast.makeText(EditUserDataActivity.this,
                        myResourcesManager.getString(R.string.edit_user_data_failed), Toast.LENGTH_SHORT).show();
            }
            else
            {
                // When the loaded profile's username is "-1", the nickname field shows the
                // username_tied_up error and the screen stays open for another try.
                if (myUserProfile.username.equals("-1"))
                {
                    editTextNickname.setError(myResourcesManager.getString(R.string.username_tied_up));
                }
                else
                {
                    //更新成功
                    myUserProfile.username = result.username;
                    myUserProfile.gender = result.gender;
                    // The birth parts come from the spinners, not from the server result; parseInt
                    // throws NumberFormatException if a selected entry is not numeric.
                    myUserProfile.dateOfBirthYear = Integer.parseInt(spinnerYear.getSelectedItem().toString());
                    myUserProfile.dateOfBirthMonth = Integer.parseInt(spinnerMonth.getSelectedItem().toString());
                    myUserProfile.dateOfBirthDay = Integer.parseInt(spinnerDate.getSelectedItem().toString());
                    myUserProfile.age = result.age;
                    myUserProfile.picFile = result.picFile;
                    // Persisting the profile lets later getMySavedUserProfile calls, such as this
                    // screen's own onResume, see the new values.
                    myUserProfile.saveMyUserProfile(EditUserDataActivity.this);
                    Toast.makeText(EditUserDataActivity.this,
                            myResourcesManager.getString(R.string.edit_user_data_succeed), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            progressDialog.dismiss();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Log.d(getClass().getSimpleName(), "requestCode: " + requestCode +
                "    resultCode: " + resultCode);

        // Cancelled or failed results are ignored entirely, including the superclass call.
        if (resultCode == Activity.RESULT_OK)
        {

            switch (requestCode)
            {
                case PICTURE_CROPTED:
                    try
                    {
                        // After a successful decode imageUri is reset to null, so a later crop
                        // result with no new URI goes to the error branch.
                        if (imageUri != null)
                        {
                            // 拿到剪切的数据
                            picSource = Utils.decodeUriAsBitmap(this, imageUri);
                            Log.d(getClass().getSimpleName(), "picSource not null: ");

                            imageViewUserIcon.setImageBitmap(picSource);
                            // The "changed" tag is the flag that both onResume and the upload task
                            // check.
                            imageViewUserIcon.setTag("changed");
                            imageViewUserIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                            imageButtonChangeIcon.setBackgroundResource(R.drawable.refresh_normal);

                            imageUri = null;
                        }
                        else
                        {
                            Bitmap picThumb = intent.getParcelableExtra("data");
                            Log.e(getClass().getSimpleName(), "crop picture error: " +
                                    String.valueOf(picThumb));
                        }

                    }
                    catch (Exception e)
                    {
                        // 有可能点击舍弃
                    }
                    break;
                case TAKE_PICTURE_FROM_CAMERA:
                    // Sends the captured file to cropping with PICTURE_CROPTED, so its result
                    // comes back to the case above.
                    if (imageUri != null)
                    {
                        Utils.cropPhotoByUri(this, imageUri, 1, 1, 300, 300,
                                true, false, true, PICTURE_CROPTED);
                    }
                    else
                    {
                        Log.e(getClass().getSimpleName(),
                                "take picture error: uri=" + imageUri);
                    }
                    break;
                default:
                    break;
            }

            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

}
