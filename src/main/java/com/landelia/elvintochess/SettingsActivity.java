/*
 * Lets the user view and replace their avatar photo. onCreate loads id and ticket from the
 * "settings" preferences, requests storage and camera permission, and sends a batch with the
 * ticket and a request for the user's avatar; the AVA reply stores and shows that image and sets
 * the textViewMod label from its MOD value. Tapping the photo opens a chooser of gallery and
 * camera apps whose result goes through photoPickLauncher into PhotoStorage, which also fills
 * photoBytes. Save sends photoBytes with the ticket, and the activity closes only when
 * IMAGE_SAVE_OK comes back.
 */
package com.landelia.elvintochess;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.photo.PhotoStorage;
import app.query.Item;
import app.query.Packet;
import app.query.QuerySession;

import app.core.Batch;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener, QuerySession.ResultSink {
	public SharedPreferences prefs;
	public long myId = 0;
	public String ticket = "";
	/**
	 * Null until a photo is imported in this activity; Save sends whatever it holds at that
	 * moment.
	 */
	public byte[] photoBytes = null;

	/**
	 * Registered as a field initializer, before the activity starts, which
	 * registerForActivityResult requires.
	 */
	public final ActivityResultLauncher<Intent> photoPickLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					// Only RESULT_OK passes data on. Every other code hands null to importPhoto.
					Intent data = (result.getResultCode() == Activity.RESULT_OK) ? result.getData() : null;

					try {
						PhotoStorage photoStorage = new PhotoStorage(SettingsActivity.this);
						// Thumbnail and bytes are refreshed only when importPhoto returns true;
						// otherwise the shown image and photoBytes stay as they were.
						if(photoStorage.importPhoto(data)) {
							Drawable defaultThumb = getDrawable(R.drawable.ic_person_outline_black);
							photoStorage.setThumbnailImage(findViewById(R.id.imageViewFoto), defaultThumb);
							photoBytes = photoStorage.loadThumbnailBytes();
						}
					} catch(Exception ex) {
						// An exception skips the assignment to photoBytes, so it keeps its earlier
						// value while the error is logged and shown as a long toast.
						Log.d("DBX","ERR_LOAD: " + ex.getMessage());
						Toast.makeText(SettingsActivity.this, "ERR_LOAD: " + ex.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			});


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		prefs = getSharedPreferences("settings", MODE_PRIVATE);

		if(prefs.contains("MYID"))
			myId = prefs.getLong("MYID",0);

		if(prefs.contains("TICKET"))
			ticket = prefs.getString("TICKET","");


		// ask for read permission if not granted
		if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
			// Each permission is requested separately and only when not yet granted, both with the
			// same request code.
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},10000);
		}
		// permission for camera
		if (ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},10000);
		}

		ImageView chooseBtn = findViewById(R.id.imageViewFoto);
		chooseBtn.setOnClickListener(this);

		Button saveBtn = findViewById(R.id.buttonSaveAndExit);
		saveBtn.setOnClickListener(this);

		QuerySession session = new QuerySession(this);
		Batch batch = new Batch(4);

		Packet p = batch.addPacket("USEGAMETICKET");
		p.addLong(myId,"MYID");
		p.addString("TICKET",ticket);

		p = batch.addPacket("GETAVA");
		p.addLong(myId,"USERID");

		// The reply to GETAVA is handled by the AVA branch of onPacket.
		session.send(2,batch);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.imageViewFoto) {
			Intent intent = null;
			try {
				File outputMediaDirectory = new File(getCacheDir(), "");
				// createTempFile makes a new empty file in the cache directory on every tap.
				File outputMediaFile = File.createTempFile("prefix", "extension", outputMediaDirectory);

				ArrayList<Intent> intentList = new ArrayList<>();

				Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputMediaFile));
				File outputMediaFile2 = new File(SettingsActivity.this.getFilesDir(), "tmpphoto.jpg");
				// The same extra key is set again, so this FileProvider URI for tmpphoto.jpg in
				// the files directory replaces the file URI above as the camera's output.
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						FileProvider.getUriForFile(this,getPackageName()+".provider",
								outputMediaFile2));

				// Gallery intents are added before camera ones, so a camera intent ends up last;
				// with three intents in the list, the third becomes the chooser's target and the
				// first two go in as initial intents.
				PhotoStorage.addChooserIntents(this, intentList, galleryIntent);
				PhotoStorage.addChooserIntents(this, intentList, cameraIntent);

				// The last intent becomes the chooser's main one
				intent = (intentList.size() > 0) ? Intent.createChooser(intentList.remove(intentList.size() - 1),"Выбор фото") : null;
				// Append the other intents as "initial intents"
				if (intent != null) {
					intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[0])) ;
				}
			} catch(Exception ex) {
				// The failure is only logged; intent stays null so nothing is launched.
				Log.d("DBX","ERRf: "+ex.getMessage());
			}

			// No chooser when the files could not be set up or no app takes the intents.
			if (intent != null) photoPickLauncher.launch(intent);
		} else {
			if(v.getId() == R.id.buttonSaveAndExit) {
				QuerySession session = new QuerySession(this);
				Batch batch = new Batch(4);

				Packet p = batch.addPacket("USEGAMETICKET");
				p.addLong(myId,"MYID");
				p.addString("TICKET",ticket);

				p = batch.addPacket("UPDATENICKFOTO");
				// The photo bytes are added as a raw Item instead of through a named add call like
				// the ticket fields.
				p.items.add(new Item(photoBytes));

				session.send(2,batch);
			}
		}
	}

	@Override
	public boolean onPacket(long userData, Packet packet) {

		if(packet.name.equals("IMAGE_SAVE_OK")) {
			// The activity closes only on this confirmation, so a failed save leaves it open and
			// just logs the ERR text.
			finish();
		} else if(packet.name.equals("AVA")) {
			String base64 = packet.getString("DATA");

			try {
				PhotoStorage photoStorage = new PhotoStorage(this);
				// The avatar is saved into PhotoStorage under 1 before the thumbnail is drawn; any
				// exception is dropped and the view keeps its current image.
				photoStorage.saveBase64Image(1, base64);
				Drawable defaultThumb = getDrawable(R.drawable.ic_person_outline_black);
				photoStorage.setThumbnailImage(findViewById(R.id.imageViewFoto),defaultThumb);
			} catch(Exception ex) {
			}
			// MOD equal to 1 shows textViewMod and any other value hides it, even when the image
			// step failed.
			if(packet.getLong("MOD")==1)
				findViewById(R.id.textViewMod).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.textViewMod).setVisibility(View.GONE);
		} else if(packet.name.equals("ERR")) {
			String s1 = packet.getString("TEXT");
			Log.d("DBX","ERR: "+s1);
		}

		return false;
	}
}
