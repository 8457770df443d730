/*
 * Offers two ways to get a photo: a camera capture, enabled only when some app handles image
 * capture, and a gallery chooser. Both end in the same fixed file, selectedPhoto2.jpg, in a
 * ColorShots folder under the public Pictures directory. The camera writes there directly through
 * a FileProvider URI, while a gallery pick is resolved to a file path through MediaStore and
 * copied there. onActivityResult then announces the file to the media scanner and starts
 * ImageProcessingActivity with its file URI. The folder and file live in static fields, so
 * ensureAlbumDir must run before either file is built.
 */
package com.drasario.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Lets the user take a photo or pick one from the gallery and opens it for processing.
 */
public class ImagePickerFragment extends Fragment {

	/**
	 * These fields are static, so the folder and chosen file are shared by every instance and
	 * outlive any one fragment; each new photo overwrites the same file.
	 */
	public static abstract class ImageFiles {
		public static File shotsDir;
		public static File selectedPhotoFile;
	}

	private OnImagePickerInteractionListener listener;
	public int requestCode = 2;

	/**
	 * Both storage permissions are requested together whenever write access is missing.
	 */
	private static String[] storagePermissions = {
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_image2, container, false);

		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The request is asynchronous and its answer goes to the activity; the buttons below
			// are set up whatever the user decides.
			ActivityCompat.requestPermissions(getActivity(), storagePermissions, 3);
		}

		Button useCamera = (Button) rootView.findViewById(R.id.useCamera2);
		if (hasCameraApp()) {
			// launchCamera builds its file from shotsDir, so the folder is set before the button
			// can be clicked.
			ensureAlbumDir();
			useCamera.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					launchCamera(); 
				}
			});
		} else {
			// With no app to handle capture, the camera button is disabled and shotsDir is not set
			// here.
			useCamera.setEnabled(false);
		}

		Button loadImage = (Button) rootView.findViewById(R.id.loadFile2);
		loadImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openGalleryPicker(); 
			}
		});

		return rootView;
	}

	@Override
    public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or chooser leaves nothing to process.
		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}
		// Code 1 is the gallery picker. The camera (code 0) already writes to selectedPhotoFile
		// through EXTRA_OUTPUT, so no copy is needed for it, only its file named again, as the app
		// may have been restarted meanwhile.
		if (requestCode == 1) {
			// copy the picked gallery image into the album folder
			Uri selectedImageUri = data.getData();
			// shotsDir is set here too, because the gallery path can run without the camera setup
			// having happened.
			ensureAlbumDir();
			String path = getPathFromUri(selectedImageUri);
			File sourceFile = new File(path);
			// The whole image is held in memory, in a buffer sized by the file length cast to int.
			byte[] contents = new byte[(int)sourceFile.length()];
			try {
				FileInputStream fis = new FileInputStream(sourceFile);
				try {
					fis.read(contents);
				} finally {
					fis.close();
				}
				// Because the name is fixed, each pick replaces the last; createNewFile returns
				// false if the file exists, and the output stream then truncates it.
				ImageFiles.selectedPhotoFile = new File(ImageFiles.shotsDir, "selectedPhoto2.jpg");
				ImageFiles.selectedPhotoFile.createNewFile();
				try (FileOutputStream fos = new FileOutputStream(ImageFiles.selectedPhotoFile)) {
					fos.write(contents);
				}
			} catch (FileNotFoundException e) {
				// On a read or write failure, the error is logged and processing is not started.
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		} else {
			ImageFiles.selectedPhotoFile = new File(ImageFiles.shotsDir, "selectedPhoto2.jpg");
		}
		// Both paths end here: the file is announced to the media scanner and its file URI string
		// is passed as "image" to ImageProcessingActivity.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(ImageFiles.selectedPhotoFile);
		mediaScanIntent.setData(contentUri);
		getActivity().sendBroadcast(mediaScanIntent);
		System.gc();
		Intent intent = new Intent(getContext(), ImageProcessingActivity.class);
		// The URI goes as a string extra, so the receiving activity must parse it back.
		intent.putExtra("image", contentUri.toString());
		startActivity(intent);
	}

	private boolean hasCameraApp() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		PackageManager packageManager = getActivity().getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// Returns true when at least one activity matches the capture intent.
		if (activities != null && activities.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	private void ensureAlbumDir() {
		// mkdirs also creates any missing parent folders.
		ImageFiles.shotsDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "ColorShots");
		if (!ImageFiles.shotsDir.exists()) {
			ImageFiles.shotsDir.mkdirs();
		}
	}

	private void openGalleryPicker() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Request code 1 is what sends the result into the copy branch of onActivityResult.
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
	}

	private void launchCamera() {
		Intent imgCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		ImageFiles.selectedPhotoFile = new File(ImageFiles.shotsDir, "selectedPhoto2.jpg");
		// The authority is the package name plus ".provider", which must match the FileProvider
		// declared for the app; request code 0 takes the non-copy branch.
		imgCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", ImageFiles.selectedPhotoFile));
		startActivityForResult(imgCaptureIntent, 0);
	}

	/**
	 * Takes the media ID that ends the picked item's uri ("…/media/7", or "…/document/image:7"
	 * from a document provider), then looks up that ID's DATA path in MediaStore images.
	 */
	private String getPathFromUri(Uri uri) {
		// Splitting on ":" keeps a segment with no colon whole, so both uri shapes yield the ID as
		// the last part.
		String[] idParts = uri.getLastPathSegment().split(":");
		String mediaId = idParts[idParts.length - 1];
		// A null projection returns all columns, and the ID goes in as a selection argument.
		Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,  MediaStore.Images.Media._ID + " = ? ", new String[]{ mediaId }, null);
		cursor.moveToFirst();
		// The DATA column holds the file system path that onActivityResult then opens.
		String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		cursor.close();
		return path;
	}

	@Override
    public void onAttach(Context activity) {
		super.onAttach(activity);
		// A host that does not implement the listener interface makes attaching throw.
		if (activity instanceof OnImagePickerInteractionListener) {
			listener = (OnImagePickerInteractionListener) activity;
		} else {
			throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Has no methods; the host only has to declare it to pass the check in onAttach.
	 */
	public interface OnImagePickerInteractionListener {
	}
}
