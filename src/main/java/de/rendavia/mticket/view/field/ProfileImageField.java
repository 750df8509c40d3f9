/*
 * Lets the user pick or capture a profile photo, scales it to the element's width and height
 * properties, shows a preview and sends it as Base64 in the JSON data. Images arrive through
 * onActivityResult (capture with code 10, gallery pick 11, camera permission 12) or through
 * setValue. A gallery load that hits a SecurityException enters the storage-permission flow, where
 * pendingUri holds the URI until onResumeField retries it. The image is kept as source bytes
 * (imageData) or as a scaled Bitmap, with the other form derived lazily. saveState parks the image
 * in a private SharedPreferences file, and restoreState reads that entry back and removes it.
 */
package de.rendavia.mticket.view.field;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.DialogFactory;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PermissionUtil;
import de.rendavia.mticket.common.SignatureUtil;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rendavia.mticket.view.holder.SimpleViewHolder;
import de.rendavia.mticket.view.validation.DateItems;
import de.rendavia.mticket.view.validation.ImageDimensionRule;
import de.rentero.mobile.android.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class ProfileImageField extends FieldView {
	private static final String TAG = ProfileImageField.class.getSimpleName();
	private static final String KEY_TEMP_URI = "TEMP_URI";
	private static final String KEY_TEMP_FILE = "TEMP_FILE";
	private TextView hintView;
	private Bitmap bitmap;
	private byte[] imageData;
	/**
	 * True when imageData holds the received bytes and bitmap is only decoded from them; false
	 * when the scaled bitmap is the source and imageData is a JPEG cache of it.
	 */
	private boolean dataIsSource;
	private ImageView imageView;
	/**
	 * Lets updatePreview skip calling setImageBitmap again when the image has not changed since
	 * the last draw.
	 */
	private boolean viewUpdateNeeded;
	private boolean userSetValue;
	private boolean storeEnabled;
	/**
	 * The capture target: the FileProvider URI handed to the camera and the matching file path
	 * that the result is decoded from.
	 */
	private Uri tempUri;
	private String tempFilePath;
	private int orientation;
	/**
	 * Decides what writeToJson sends: the sentinel "keep" while false, the full image bytes once
	 * true.
	 */
	private boolean valueModified;
	/**
	 * Package-private so PermissionRetryListener can set it; onResumeField takes it, clears it and
	 * loads it.
	 */
	Uri pendingUri;

	public ProfileImageField(FieldItemView fieldItemView) {
		super(fieldItemView);
		this.tempUri = null;
		this.tempFilePath = null;
		this.imageData = null;
		this.viewUpdateNeeded = true;
		this.userSetValue = false;
		// writeToJson writes the image only while this is true.
		this.storeEnabled = true;
		this.pendingUri = null;
	}

	@Override
	protected final FieldViewHolder createViewHolder(LayoutInflater layoutInflater,
			BlockElement blockElement) {
		View root = layoutInflater.inflate(R.layout.rentero_layoutfield_icon,
				getItemView(), false);
		// updatePreview dereferences both views, so restoreState and setValue must not run before
		// this method has run.
		this.imageView = (ImageView) root.findViewById(R.id.img_icon);
		this.hintView = (TextView) root.findViewById(R.id.tv_hint);
		return new SimpleViewHolder((ViewGroup) root);
	}

	@Override
	public final void restoreState(Bundle bundle) {
		super.restoreState(bundle);
		this.tempUri = (Uri) bundle
				.getParcelable(buildStateKey(ProfileImageField.class, KEY_TEMP_URI));
		this.tempFilePath = bundle.getString(buildStateKey(ProfileImageField.class,
				KEY_TEMP_FILE));
		// This flag is written by saveState from hasImage(), so the cache lookups below run only
		// when an image was saved.
		if (bundle.getBoolean(buildStateKey(ProfileImageField.class, "HAS_BITMAP"))) {
			String cacheKey;
			byte[] imgData;
			SharedPreferences cache = getContext().getSharedPreferences(
					"viewTypeProfileImage", Context.MODE_PRIVATE);
			this.dataIsSource = bundle.getBoolean(buildStateKey(ProfileImageField.class,
					"DATA_IS_SOURCE"));
			// Mirrors saveState: source bytes are restored as they were saved, while a saved
			// bitmap is decoded from the stored JPEG.
			if (this.dataIsSource) {
				cacheKey = bundle.getString(buildStateKey(ProfileImageField.class,
						"IMAGE_DATA"));
				imgData = Base64.decode(cache.getString(cacheKey, null), Base64.NO_WRAP);
				this.imageData = imgData;
			} else {
				cacheKey = bundle.getString(buildStateKey(ProfileImageField.class,
						"BITMAP"));
				imgData = Base64.decode(cache.getString(cacheKey, null), Base64.NO_WRAP);
				this.bitmap = BitmapFactory.decodeByteArray(imgData, 0,
						imgData.length);
			}
			// Removes only this key from that preference file once it has been read.
			cache.edit().remove(cacheKey).commit();
		}
		this.userSetValue = bundle.getBoolean(buildStateKey(ProfileImageField.class,
				"USER_SET_VALUE"));
		this.valueModified = bundle.getBoolean(buildStateKey(ProfileImageField.class,
				"VALUE_IS_MODIFIED"));
		this.pendingUri = (Uri) bundle.getParcelable(buildStateKey(ProfileImageField.class,
				"SELECTED_URI"));
		// Forces the restored image into the ImageView even if a preview was drawn earlier.
		this.viewUpdateNeeded = true;
		updatePreview();
	}

	@Override
	public final void saveState(Bundle bundle) {
		super.saveState(bundle);
		bundle.putParcelable(buildStateKey(ProfileImageField.class, "TEMP_URI"),
				this.tempUri);
		bundle.putString(buildStateKey(ProfileImageField.class, "TEMP_FILE"),
				this.tempFilePath);
		bundle.putBoolean(buildStateKey(ProfileImageField.class, "HAS_BITMAP"),
				hasImage());
		if (hasImage()) {
			String cacheKey;
			bundle.putBoolean(buildStateKey(ProfileImageField.class, "DATA_IS_SOURCE"),
					this.dataIsSource);
			// the image itself is kept in the preferences, the bundle only holds its key
			SharedPreferences.Editor cache = getContext().getSharedPreferences("viewTypeProfileImage",
					Context.MODE_PRIVATE).edit();
			// Source bytes are stored unchanged. A bitmap is compressed at JPEG quality 100, above
			// the 80 that getImageBytes uses for sending.
			if (this.dataIsSource) {
				if (this.imageData == null) {
					throw new IllegalStateException("data == null");
				}
				String value = Base64.encodeToString(this.imageData, Base64.NO_WRAP);
				// The key is a hash of the Base64 text, so the same image always maps to the same
				// entry.
				cacheKey = SignatureUtil.hash(value);
				cache.putString(cacheKey, value);
				bundle.putString(buildStateKey(ProfileImageField.class, "IMAGE_DATA"),
						cacheKey);
			} else {
				if (this.bitmap == null) {
					throw new IllegalStateException("bitmap == null");
				}
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				this.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				String value = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
				cacheKey = SignatureUtil.hash(value);
				cache.putString(cacheKey, value);
				bundle.putString(buildStateKey(ProfileImageField.class, "BITMAP"),
						cacheKey);
			}
			// commit writes synchronously, so the entry exists before the bundle carrying its key
			// is used.
			cache.commit();
		}
		bundle.putBoolean(buildStateKey(ProfileImageField.class, "USER_SET_VALUE"),
				this.userSetValue);
		bundle.putBoolean(buildStateKey(ProfileImageField.class, "VALUE_IS_MODIFIED"),
				this.valueModified);
		bundle.putParcelable(buildStateKey(ProfileImageField.class, "SELECTED_URI"),
				this.pendingUri);
	}

	@Override
	public final void onResumeField() {
		super.onResumeField();
		// The URI is cleared before loading so a later resume does not load it again; passing
		// false means a storage permission that is still missing is not requested a second time.
		Uri uri = this.pendingUri;
		this.pendingUri = null;
		if (uri != null) {
			loadExternalImage(uri, false);
		}
	}

	@Override
	protected final void onFieldClick(FieldViewHolder fieldViewHolder) {
		AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setMessage(R.string.rentero_msg_pick_or_capture_profileimage)
				.setNeutralButton(R.string.rentero_btn_profileimage_pick,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									DialogInterface dialog, int which) {
								Intent intent = new Intent("android.intent.action.PICK");
								intent.setType("image/*");
								try {
									// The result comes back to onActivityResult with code 11.
									startActivityForResult(intent, 11);
								} catch (ActivityNotFoundException e) {
									DialogFactory
											.createBuilder(
													getContext())
											.setMessage(
													R.string.rentero_msg_image_pick_activity_not_found)
											.show();
								}
							}
						})
				.setPositiveButton(R.string.rentero_btn_profileimage_capture,
						new DialogInterface.OnClickListener() {
							@Override
							public
							final void onClick(DialogInterface dialog,
									int which) {
								takePicture();
							}
						}).create();
		if (hasImage()) {
			// The negative button is added only when there is an image to delete.
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getText(R.string.rentero_btn_delete),
					new DialogInterface.OnClickListener() {
						@Override
						public
						final void onClick(DialogInterface dialog,
								int which) {
							clearImage();
						}
					});
		}
		dialog.show();
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 12 is the camera permission request from takePicture. The capture is retried
		// only once the grant is present.
		if (requestCode == 12) {
			if (ContextCompat.checkSelfPermission(getContext(),
					Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				takePicture();
			}
		} else if (requestCode == 10) {
			// Request 10 is the capture. The URI grant is revoked whatever the result.
			revokeTempUriPermission();
			if (resultCode == Activity.RESULT_OK) {
				this.userSetValue = true;
				try {
					// The EXIF orientation, defaulting to 1 when absent, is read before decoding
					// because scaleAndStoreBitmap rotates by it.
					this.orientation = new ExifInterface(this.tempFilePath)
							.getAttributeInt("Orientation", 1);
					LogCat.v(TAG,
							"mOrientation: " + this.orientation);
				} catch (IOException e) {
					e.printStackTrace();
				}
				Bitmap decodedBitmap = BitmapFactory
						.decodeFile(this.tempFilePath);
				if (decodedBitmap != null) {
					scaleAndStoreBitmap(decodedBitmap);
					decodedBitmap.recycle();
				}
				// The temp file and its path are discarded after the decode, whether or not
				// decoding succeeded.
				deleteTempFile();
			}
		} else if (requestCode == 11) {
			// Code 11 is the gallery pick from onFieldClick; its URI goes through the
			// permission-aware loader with prompting enabled.
			if (resultCode == Activity.RESULT_OK) {
				this.userSetValue = true;
				Uri selectedUri = intent.getData();
				if (selectedUri != null) {
					try {
						this.orientation = new ExifInterface(selectedUri.getPath())
								.getAttributeInt("Orientation", 1);
						LogCat.v(TAG,
								"mOrientation: " + this.orientation);
					} catch (IOException e) {
						e.printStackTrace();
					}
					loadExternalImage(selectedUri, true);
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}

	}

	/**
	 * A missing file is only logged. On a SecurityException the outcome depends on the permission:
	 * if it is not declared in the manifest, it is logged; if it is declared but not granted, the
	 * user is prompted when checkPermission is true; if it is granted, a toast reports the
	 * failure.
	 */
	private void loadExternalImage(Uri uri, boolean checkPermission) {
		try {
			loadUriImage(uri);
		} catch (FileNotFoundException e) {
			LogCat.stackTrace(TAG, e);
		} catch (SecurityException e) {
			LogCat.w(TAG, "tryLoadExternalImage: SecurityException");
			if (!PermissionUtil.isPermissionDeclared(getContext(),
					Manifest.permission.READ_EXTERNAL_STORAGE)) {
				LogCat.e(TAG,
						"tryLoadExternalImage: permission READ_EXTERNAL_STORAGE is not enabled");
			} else if (ContextCompat.checkSelfPermission(getContext(),
					Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				if (checkPermission) {
					if (getHostFragment().shouldShowRequestPermissionRationale(
							Manifest.permission.READ_EXTERNAL_STORAGE)) {
						// When a rationale is shown, pendingUri stays null until the user accepts
						// and PermissionRetryListener sets it.
						this.pendingUri = null;
						new AlertDialog.Builder(getContext())
								.setTitle(
										R.string.rentero_title_need_permission_storage)
								.setMessage(
										R.string.rentero_msg_permission_required_profilepicture)
								.setNegativeButton(R.string.dialog_cancel, null)
								.setPositiveButton(
										R.string.dialog_set,
										new PermissionRetryListener(this, uri))
								.show();
					} else {
						// The URI is held so that onResumeField can retry the load after the
						// permission request.
						this.pendingUri = uri;
						getHostFragment().notifyFieldPermissionRequired(
								Manifest.permission.READ_EXTERNAL_STORAGE);
					}
				}
			} else {
				LogCat.e(TAG,
						"tryLoadExternalImage: permission is enabled but load failed");
				Toast.makeText(getContext(),
						R.string.rentero_msg_image_pick_permission_denied, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	@Override
	public final void writeToJson(JsonObject dataOut, boolean aggregated,
			boolean validate) {
		// Nothing is written when storing is disabled or there is no image, so the key is then
		// missing from the output.
		if (this.storeEnabled && hasImage()) {
			if (!this.valueModified) {
				// An unchanged image is not re-sent; setValue treats the same "keep" sentinel as
				// "no new data".
				putValue(dataOut, "keep");
			} else {
				// When the bitmap is the source, getImageBytes compresses it to JPEG at quality 80
				// and caches the result in imageData.
				putValue(dataOut, Base64.encodeToString(getImageBytes(), Base64.NO_WRAP));
			}
		}
	}

	@Override
	public final boolean hasValue(boolean aggregated) {
		return hasImage();
	}

	@Override
	public final void setValue(String jsonValue) {
		resetValue();
		clearError();
		// For null or "keep" nothing is decoded and only the preview is refreshed after the reset.
		if (jsonValue != null && !"keep".equals(jsonValue)) {
			byte[] bytes = Base64.decode(jsonValue, Base64.DEFAULT);
			// Bytes equal to the ones already held cause no change and no onFieldChanged
			// notification.
			if (this.imageData == null
					|| !Arrays.equals(bytes, this.imageData)) {
				JsonElement currentValue = getJsonElement();
				// The value counts as modified only if it differs from the element's current JSON
				// string; a non-primitive current value is compared as "".
				this.valueModified = !jsonValue.equals(((JsonPrimitive) (currentValue instanceof 
						JsonPrimitive ? ((JsonPrimitive)currentValue) : new JsonPrimitive(""))).getAsString());
				// Incoming bytes become the source, and the bitmap is dropped so that getBitmap
				// decodes it again from them.
				this.dataIsSource = true;
				this.imageData = bytes;
				this.bitmap = null;
				this.viewUpdateNeeded = true;
				getItemView().onFieldChanged();
			}
		}
		updatePreview();
	}

	@Override
	protected final void onFieldEvent(FieldViewHolder fieldViewHolder,
			String methodName, int state) {
		// Only state 1 refreshes the preview; every event is still passed to the superclass.
		if (state == 1) {
			updatePreview();
		}
		super.onFieldEvent(fieldViewHolder, methodName, state);
	}

	/**
	 * On API 14 and above the photo is read through openContactPhotoInputStream, preferring high
	 * resolution, and a null stream becomes FileNotFoundException. On older versions a
	 * contacts/<id>/photo URI is built from the URI's last path segment, which must parse as a
	 * long.
	 */
	@TargetApi(14)
	public final void loadContactPhoto(Uri contactUri)
			throws FileNotFoundException {
		if (Build.VERSION.SDK_INT >= 14) {
			InputStream photoInput = null;
			try {
				photoInput = ContactsContract.Contacts.openContactPhotoInputStream(getContext()
						.getContentResolver(), contactUri, true);
				if (photoInput == null) {
					throw new FileNotFoundException();
				}
				loadImageStream(photoInput);
			} finally {
				if (photoInput != null) {
					try {
						photoInput.close();
					} catch (IOException e) {
						LogCat.stackTrace(TAG, e);
					}
				}
			}
		} else {
			loadUriImage(
					ContentUris.appendId(ContactsContract.Contacts.CONTENT_URI.buildUpon(),
							Long.parseLong(contactUri.getLastPathSegment()))
							.appendEncodedPath("photo").build());
		}
	}

	/**
	 * openInputStream can throw FileNotFoundException or SecurityException, which
	 * loadExternalImage handles; the stream is closed in every case.
	 */
	private void loadUriImage(Uri imageUri) throws FileNotFoundException {
		InputStream photoInput = null;
		try {
			photoInput = getContext().getContentResolver()
					.openInputStream(imageUri);
			loadImageStream(photoInput);
		} finally {
			if (photoInput != null) {
				try {
					photoInput.close();
				} catch (IOException e) {
					LogCat.stackTrace(TAG, e);
				}
			}
		}

	}

	/**
	 * A stream that cannot be decoded is only logged and leaves the current image untouched.
	 */
	private void loadImageStream(InputStream stream) {
		Bitmap decodedBitmap = BitmapFactory.decodeStream(stream);
		if (decodedBitmap != null) {
			scaleAndStoreBitmap(decodedBitmap);
			decodedBitmap.recycle();
			return;
		}
		LogCat.e(TAG,
				"loadImage: failed to decode image");
	}

	private void scaleAndStoreBitmap(Bitmap decodedBitmap) {
		Bitmap b = decodedBitmap;
		// The target size comes from the element's "width" and "height" properties. Both missing
		// or 0 gives 512 by 512, and one missing copies the other; for example, width 300 alone
		// gives 300 by 300.
		JsonElement imageWidth = getElement().getProperties().get("width");
		int widthPx = 0;
		if (!GsonProvider.isNull(imageWidth)) {
			widthPx = imageWidth.getAsInt();
		}
		JsonElement imageHeight = getElement().getProperties().get("height");
		int heightPx = 0;
		if (!GsonProvider.isNull(imageHeight)) {
			heightPx = imageHeight.getAsInt();
		}
		if (widthPx == 0 && heightPx == 0) {
			widthPx = 512;
			heightPx = 512;
		} else if (widthPx == 0) {
			widthPx = heightPx;
		} else if (heightPx == 0) {
			heightPx = widthPx;
		}
		// The scaled bitmap becomes the source, so the old bitmap is recycled and the old
		// imageData is dropped.
		this.dataIsSource = false;
		if (this.bitmap != null) {
			this.bitmap.recycle();
		}
		this.imageData = null;
		// EXIF orientation values 3, 6 and 8 mean rotations of 180, 90 and 270 degrees; any other
		// value leaves the image as decoded.
		switch (this.orientation) {
		case 3:
			b = rotateBitmap(decodedBitmap, 180);
			break;
		case 6:
			b = rotateBitmap(decodedBitmap, 90);
			break;
		case 8:
			b = rotateBitmap(decodedBitmap, 270);
			break;
		default:
			break;
		}

		widthPx = Math.min(widthPx, b.getWidth());
		heightPx = Math.min(heightPx, b.getWidth());
		float outWidth = (float) b.getWidth();
		float outHeight = (float) b.getHeight();
		// max takes the larger ratio, so the result covers both targets. Example: with a 2048 by
		// 1024 image and 512 by 512 targets, the ratios are 0.25 and 0.5, scale is 0.5, and the
		// output is 1024 by 512.
		float scale = Math.max(((float) widthPx) / outWidth,
				((float) heightPx) / outHeight);
		// Images smaller than the target are never enlarged.
		if (scale > 1.0f) {
			scale = 1.0f;
		}

		Bitmap scaledBitmap = Bitmap.createBitmap((int) (outWidth * scale),
				(int) (outHeight * scale), Bitmap.Config.ARGB_8888);
		scaledBitmap.setDensity(b.getDensity());
		Canvas canvas = new Canvas(scaledBitmap);
		// The canvas is first filled with white, so transparent source pixels end up white in the
		// output.
		canvas.drawColor(0xFFFFFFFF);
		canvas.scale(scale, scale);
		canvas.drawBitmap(b, 0.0f, 0.0f, null);
		this.bitmap = scaledBitmap;
		this.viewUpdateNeeded = true;
		// A newly loaded image always counts as modified, so writeToJson sends its bytes instead
		// of "keep".
		this.valueModified = true;
		clearError();
		updatePreview();
		getItemView().onFieldChanged();
	}

	/**
	 * With no image it shows the default picture and the "add" hint; otherwise it redraws the
	 * bitmap only when viewUpdateNeeded is set and shows the "edit" hint.
	 */
	private void updatePreview() {
		if (!hasImage()) {
			this.imageView.setImageResource(R.drawable.rentero_default_user_image);
			this.hintView.setText(R.string.rentero_fieldhint_profileimage);
		} else {
			if (this.viewUpdateNeeded) {
				this.imageView.setImageBitmap(getBitmap());
				this.viewUpdateNeeded = false;
			}
			this.hintView.setText(R.string.rentero_fieldhint_profileimage_edit);
		}
	}

	/**
	 * Each capture writes a new timestamped file in the cache folder, shared through the
	 * "<package>.rentero_fileprovider" authority. The previous temp file and its grant are removed
	 * first.
	 */
	protected
	final void takePicture() {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		// The earlier capture's file and URI grant are released before a new file is created.
		deleteTempFile();
		File folder = new File(getContext().getCacheDir(),
				"rentero_cache");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File imagePath = new File(folder, "profile_"
				+ String.valueOf(System.currentTimeMillis()) + ".jpg");
		this.tempFilePath = imagePath.getAbsolutePath();
		this.tempUri = FileProvider.getUriForFile(getContext(),
				getContext().getPackageName() +
						".rentero_fileprovider", imagePath);
		Uri takePictureOutputUri = this.tempUri;
		intent.putExtra("output", takePictureOutputUri);
		// 3 sets both the read and write URI grant flags on the intent.
		intent.addFlags(3);
		ComponentName captureActivity = intent.resolveActivity(getContext()
				.getPackageManager());
		if (captureActivity != null) {
			// the camera permission only has to be granted if the manifest requests it
			boolean needsCameraPermission = hasPermission(getContext(),
					"android.permission.CAMERA")
					&& (ContextCompat.checkSelfPermission(getContext(),
							"android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED);
			if (!needsCameraPermission) {
				// The resolved camera package receives the same read and write grant explicitly
				// for the output URI.
				getContext().grantUriPermission(captureActivity.getPackageName(),
						takePictureOutputUri, 3);
				this.tempUri = takePictureOutputUri;
				// The intent is pinned to the package that received the grant.
				intent.setComponent(captureActivity);
				startActivityForResult(intent, 10);
			} else {
				// Without the grant, permission is requested with code 12, and onFieldResult calls
				// takePicture again once it is granted.
				getHostFragment().requestPermissions(new String[]{"android.permission.CAMERA"}, 12);
			}
		} else {
			DialogFactory.createBuilder(getContext())
					.setMessage(R.string.rentero_msg_capture_activity_not_found)
					.show();
		}
	}

	/**
	 * Reports whether the manifest requests the permission; 4096 asks PackageManager for the
	 * permission list. It returns false when the package is not found or the list is empty.
	 */
	private static boolean hasPermission(Context context,
				String permissionName) {
			String packageName = context.getPackageName();
			boolean found = false;
			try {
				String[] requestedPermissions = context.getPackageManager()
						.getPackageInfo(packageName, 4096).requestedPermissions;
				if (requestedPermissions != null) {
					if (requestedPermissions.length > 0) {
						for (String permission : requestedPermissions) {
							if (permission.equals(permissionName)) {
								found = true;
								break;
							}
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
			return found;
		}

    /**
     * The source bitmap is recycled here, so the returned rotated copy replaces it.
     */
    private static Bitmap rotateBitmap(Bitmap source, int angle) {
			Matrix matrix = new Matrix();
			matrix.postRotate((float) angle);
			Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0,
                source.getWidth(), source.getHeight(), matrix, true);
			source.recycle();
			return rotatedBitmap;
		}

	@Override
	protected final DateItems createValidators() {
		JsonElement elValidators = getElement().getProperties()
                .get("validators");
		DateItems validators = new DateItems();
		if (!GsonProvider.isNull(elValidators)) {
			for (JsonElement current : elValidators.getAsJsonArray()) {
				if (!GsonProvider.isNull(current)) {
					ImageDimensionRule rule = null;
					JsonObject jValidator = current.getAsJsonObject();
					String type = jValidator.get("type").getAsString();
					if (ImageDimensionRule.isValidType(type)) {
						rule = new ImageDimensionRule(this, type,
								jValidator);
					}
					if (rule != null) {
						validators.add(rule);
					}
				}
			}
		}
		return validators;
	}

	/**
	 * The JPEG result is cached in imageData, so later calls return the same array while the
	 * bitmap stays the source.
	 */
	public final byte[] getImageBytes() {
        if (this.imageData == null && this.bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            this.bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            this.imageData = stream.toByteArray();
        }
        return this.imageData;
    }

    /**
     * Bytes that cannot be decoded leave the bitmap null, so this can return null even when
     * hasImage is true.
     */
    public final Bitmap getBitmap() {
        if (this.bitmap == null && this.imageData != null) {
            this.bitmap = BitmapFactory.decodeByteArray(this.imageData, 0, this.imageData.length);
        }
        return this.bitmap;
    }

    public final boolean hasImage() {
        return this.imageData != null || this.bitmap != null;
    }

    /**
     * Marking the value modified while removing the image means writeToJson then writes nothing at
     * all.
     */
    public final void clearImage() {
        if (this.bitmap != null) {
            this.bitmap.recycle();
        }
        this.bitmap = null;
        this.imageData = null;
        this.viewUpdateNeeded = true;
        this.valueModified = true;
        clearError();
        updatePreview();
    }

    /**
     * The URI grant is revoked before the file is deleted; both fields are nulled so each cleanup
     * runs at most once.
     */
    private void deleteTempFile() {
        revokeTempUriPermission();
        if (this.tempFilePath != null) {
            new File(this.tempFilePath).delete();
            this.tempFilePath = null;
        }
    }

    private void revokeTempUriPermission() {
        if (this.tempUri != null) {
            getContext().revokeUriPermission(this.tempUri, 3);
            this.tempUri = null;
        }
    }

}
