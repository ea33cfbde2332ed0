/*
 * A grab bag of static helpers for the app: number and phone formatting, URL query building,
 * bitmap downscaling, connectivity checks, set-like operations and byte serialization for long and
 * int arrays, string list packing, reflection-based resource lookup, keyboard control, stock
 * dialogs and a Widevine support check. Methods hold no state except two static fields.
 * convertArrayToString and convertStringToArray must see the same strSeparator, since one joins
 * with it and the other splits on it. intArrayToBytes and longArrayToBytes pair with their
 * FromBytes readers through the same big-endian layout.
 */
package com.talsavo.libs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCrypto;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.exoplayer2.C;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.settings.ChargeActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Util {
	
	/**
	 * Public and mutable, so changing it between packing and unpacking a string breaks the round
	 * trip; it is passed to String.split as a regex, and its current characters have no regex
	 * meaning.
	 */
	public static String strSeparator = "__,__";
	/**
	 * Fixed to US, so formatLocale and formatSeconds always use ASCII digits whatever the device
	 * language.
	 */
	private static Locale currentLocale = Locale.US;

	private static final String PARAMETER_SEPARATOR = "&";
	private static final String NAME_VALUE_SEPARATOR = "=";
	
	public static String getLanguage() {		
		return Locale.getDefault().getLanguage();
	}
	
	public static String format(String format, Object... args) {
		return String.format(Locale.US, format, args);
	}

	public static String formatLocale(String format, Object... args) {
		return String.format(currentLocale, format, args);
	}

	public static String formatSeconds(int seconds) {
		// Splits total seconds into minutes and seconds, e.g. 125 gives "(02:05)"; minutes are not
		// wrapped into hours, so 3600 gives "(60:00)".
		return String.format(currentLocale, "(%02d:%02d)", seconds / 60, seconds % 60);
	}

	public static String makeMsisdn(String nationCode, String msisdn) {
		// Drops one leading trunk zero before prefixing, e.g. ("44", "0712") gives "44712"; msisdn
		// must be non-empty or charAt throws.
		if (msisdn.charAt(0) == '0') {
			return nationCode + msisdn.substring(1);
		}
		
		return nationCode + msisdn;
	}
	
	public static String formatMsisdn(String nationCode, String msisdn) {
		return format("(%s) %s", nationCode, msisdn);
	}

	public static String getUniqueImageFilename() {
		return "img_" + System.currentTimeMillis() + ".jpg";
	}
	
	public static String getRealPathFromContentURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	public static String urlFormat(Map<String, String> nameValues, String charset) {
		StringBuilder paramBuilder = new StringBuilder();
        // Pairs come out in the map's iteration order, e.g. {"a b" -> "x&y"} in UTF-8 gives
        // "a+b=x%26y".
        for (Map.Entry<String, String> entry : nameValues.entrySet()) {
			try {
				String name = URLEncoder.encode(entry.getKey(), charset);
				
				String value = entry.getValue();
				// A null value still emits the name with an empty value, as "k=".
				String valueOutput = value != null ? URLEncoder.encode(value, charset) : "";
				
				// The separator goes only between pairs, so an empty map yields "".
				if (paramBuilder.length() > 0) {
	                paramBuilder.append(PARAMETER_SEPARATOR);
	            }
	            paramBuilder.append(name).append(NAME_VALUE_SEPARATOR).append(valueOutput);                    
				
			} catch (UnsupportedEncodingException e) {
				// A pair whose charset is unsupported is skipped; the rest are still written.
				e.printStackTrace();
			}
        }
        return paramBuilder.toString();
	}
	
	public static Bitmap getScaledBitmap(int reqWidth, int reqHeight, File srcFile) {
        // Raw height and width of image
		Bitmap resultBitmap = null;
        // Reads only the image dimensions first so the sample factor can be chosen before any
        // pixels are allocated.
        BitmapFactory.Options options = getBitmapSize(srcFile);
        
        if ((options.outWidth == 0) ||(options.outHeight == 0) ){
            return null;
        }
        int inSampleSize = 1;
        if (options.outWidth > reqWidth || options.outHeight > reqHeight) {
            // Integer division truncates, e.g. a 1000x600 image for 200x200 gives ratios 5 and 3,
            // so 5 is used; 399 wide for 200 gives 1, meaning no subsampling.
            int widthRatio = options.outWidth / reqWidth;
            int heightRatio = options.outHeight / reqHeight;
 
            // Choose the largest ratio as inSampleSize value
            inSampleSize = widthRatio < heightRatio ? heightRatio : widthRatio;
        }
         
        // Decode bitmap with inSampleSize set
        options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
         
        resultBitmap = BitmapFactory.decodeFile(srcFile.getAbsolutePath(), options);
         
        // Stretches to exactly reqWidth by reqHeight, so aspect ratio is not kept: the 1000x600
        // example ends as 200x200.
        resultBitmap = Bitmap.createScaledBitmap(resultBitmap, reqWidth, reqHeight, true);
        return resultBitmap;
    }

	
	private static BitmapFactory.Options getBitmapSize(File imageFile){
		BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
		// With this flag decodeFile returns no bitmap and only fills outWidth and outHeight.
		bfoOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bfoOptions);
		
		return bfoOptions;
	}
	
	public static boolean isNetworkOnline(Context context) {
        boolean status=false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting already counts as online here.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            status= true;
        }else {
            status= false;
        }
        return status;

    }
	public static boolean isWifiOnline(final Context context) {
        boolean wifiConnected;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Unlike isNetworkOnline, only a fully connected Wi-Fi network counts; connecting does
        // not.
        if (networkInfo != null && networkInfo.isConnected()) {
            wifiConnected = true;
        } else {
            wifiConnected = false;
        }
        return wifiConnected;
    }

	public static String[] toStringArray( ArrayList<String> listData) {
		
		String[] returnData = null;
		
		int size = listData.size();
		
		// An empty list yields null rather than an empty array, so callers must check for null.
		if (size > 0) {
			returnData = new String[size];
			for (int i = 0; i < size; i++) {
				returnData[i] = listData.get(i);
			}
			
			return returnData;
		}
		
		return null;
	}
	
	public static long[] addArrayNoDuplicates(long[] baseArray, long[] inputArray) {
		
		List<Long> tempList = new ArrayList<Long>();
		// Base values are copied as they are, including any duplicates they already hold.
		for (int i = 0; i < baseArray.length; i++) {
			tempList.add(baseArray[i]);
		}
		
		for (int i = 0; i < inputArray.length; i++) {
			// Each input value is added only if not already present, keeping first-seen order,
			// e.g. base {1,2} and input {2,3,3} give {1,2,3}; contains is a linear scan, so cost
			// grows with both lengths multiplied.
			if (!tempList.contains(inputArray[i])) {
				tempList.add(inputArray[i]);
			}
		}
		
		long[] returnArray = new long[tempList.size()];
		for (int i = 0; i < returnArray.length; i++) {
			returnArray[i] = tempList.get(i);
		}
		
		return returnArray;
	}
	
	public static long[] excludeArray(long[] baseArray, long[] excludeArray) {
		List<Long> tempList = new ArrayList<Long>();
		for (int i = 0; i < baseArray.length; i++) {
			tempList.add(baseArray[i]);
		}
		
		for (int i = 0; i < excludeArray.length; i++) {
			if (tempList.contains(excludeArray[i])) {
				// The cast picks remove(Object), removing by value rather than by index; only the
				// first match goes per exclude entry, e.g. base {5,5,7} minus {5} gives {5,7}.
				tempList.remove((Long)excludeArray[i]);
			}
		}
		
		long[] returnArray = new long[tempList.size()];
		for (int i = 0; i < returnArray.length; i++) {
			returnArray[i] = tempList.get(i);
		}
		
		return returnArray;
	}
	
    public static byte[] intArrayToBytes(int[] intArray) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(baos);
        for (int index : intArray) {
            // Each int becomes four big-endian bytes, e.g. {1} gives 00 00 00 01.
            outputStream.writeInt(index);
        }
        outputStream.close();
        return baos.toByteArray();
    }

    /*
     * 이 메소드는 byte array에 저장된 정보를 int형 값으로 반환합니다
     * @return int array
     */
    public static int[] intArrayFromBytes(byte[] bytes) throws IOException {

        // Trailing bytes beyond a multiple of four are ignored, e.g. 10 bytes yield two ints.
        int intArray[] = new int[bytes.length / 4];
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream inputStream = new DataInputStream(bais);

        for (int i=0; i<(bytes.length / 4); i++) {
            intArray[i] = inputStream.readInt();
        }
        return intArray;
    }

    public static byte[] longArrayToBytes(long[] longArray) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(baos);
        for (long index : longArray) {
            // Each long becomes eight big-endian bytes, matching longArrayFromBytes.
            outputStream.writeLong(index);
        }
        outputStream.close();
        return baos.toByteArray();
    }

    /*
     * 이 메소드는 byte array에 저장된 정보를 long형 값으로 반환합니다
     * @return long array
     */
    public static long[] longArrayFromBytes(byte[] bytes) throws IOException {
        // Trailing bytes beyond a multiple of eight are ignored, e.g. 20 bytes yield two longs.
        long longArray[] = new long[bytes.length / 8];
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream inputStream = new DataInputStream(bais);

        for (int i=0; i<(bytes.length / 8); i++) {
            longArray[i] = inputStream.readLong();
        }
        return longArray;
    }
	
	public static String convertArrayToString(String[] arrayData) {
		String strConverted = "";
		
		for (int i = 0; i < arrayData.length; i++) {
			strConverted += arrayData[i];
			
			// The separator goes only between elements, e.g. {"a","b"} gives "a__,__b" and an
			// empty array gives "".
			if (i < (arrayData.length - 1)) {
				strConverted += strSeparator;
			}
		}

		return strConverted;
	}

	public static String[] convertStringToArray(String strData) {
		
		String[] returnArray;
		
		// An empty string maps to an empty array; split drops trailing empty strings, so a packed
		// {""} or {"a",""} does not come back at its original length.
		if (strData.equals("")) {
			return  new String[0];
		}
		
		returnArray = strData.split(strSeparator);
		
		return returnArray;
	}
	
	/**********************************************************************************************************/
	// looks up a resource id by its field name
	public static int getResId(String variableName, Class<?> _class) {
		try {
			Field field = _class.getDeclaredField(variableName);
			// For a static field the object argument is ignored, so this reads the constant, e.g.
			// a field of R.string; any failure, such as a missing or non-int field, returns -1.
			return field.getInt(field);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	/**********************************************************************************************************/
	public static String grepString(String strFullname, String strPrefix) {
		// Returns the text after the prefix, e.g. ("img_01", "img_") gives "01", or null when the
		// prefix does not match.
		return strFullname.startsWith(strPrefix) ? strFullname.substring(strPrefix.length(), strFullname.length()) : null;
	}

	/**********************************************************************************************************/
	public static void showKeyboard(Activity activity, View target, boolean bShow) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if (bShow) {
			imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
		}
		else {
			// Hiding works through the target's window token, so target must be attached to a
			// window.
			imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
		}
		
	}
	
	public static void insufficientAlertDialog(Activity activity, int stringId) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		 
		builder.setTitle(R.string.dialog_insufficient_credit_title);
		builder.setMessage(stringId);
		
		builder.setCancelable(true);
		
		// OK only dismisses; the other button opens the charge screen.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(R.string.dialog_button_move_to_charge, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intentCharge = new Intent(activity, ChargeActivity.class);
				// Request code 1900 is what this activity's onActivityResult receives when the
				// charge screen returns.
				activity.startActivityForResult(intentCharge, 1900);
			}
			
		});
		
		builder.create();
		
		builder.show();
	}	
	
	public static Dialog showWaitDialog(Context context) {
		ProgressDialog diaSpinner = new ProgressDialog(context);
		
		diaSpinner.setMessage(context.getText(R.string.wait_msg));
		diaSpinner.setIndeterminate(true);
		// Not cancelable by back or outside touch, so the caller must keep the returned dialog and
		// dismiss it.
		diaSpinner.setCancelable(false);
		
		diaSpinner.show();
		
		return diaSpinner;
	}
	
	public static Dialog showLicenseAlert(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		 
		builder.setMessage(R.string.license_number_warning);
		
		builder.setCancelable(true);

		builder.setNeutralButton(android.R.string.ok, null);
		
		builder.create();
		// The returned dialog lets the caller dismiss it in code.
		AlertDialog alert = builder.show();
		
		return alert;
	}
	
	public static void showOfflineAlert(AlertDialog.Builder dialog) {
		// The caller's builder supplies the context and any title already set; the dialog is shown
		// at once.
		dialog.setMessage(R.string.offline_warning)
		.setNeutralButton(android.R.string.ok, null)
		.create()
		.show();
	}
	
	public static void showOfflineAlert(Context context) {
		showOfflineAlert(new AlertDialog.Builder(context));
	}
	
	public static void showAlert(AlertDialog.Builder dialog, int nstringId) {
		dialog.setMessage(nstringId)
				.setNeutralButton(android.R.string.ok, null)
				.create()
				.show();
	}
	
	public static AlertDialog.Builder showAlert(Activity at, int nMessageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(at);

		// The dialog is already showing when the builder is returned; the builder keeps the
		// message and button set here.
		showAlert(builder, nMessageId);

		return builder;
	}
	
	public static void showAlert(AlertDialog.Builder dialog, String str) {
		// Same as the resource-id overload but takes literal text.
		dialog.setMessage(str)
		.setNeutralButton(android.R.string.ok, null)
		.create()
		.show();
	}
	
	public static AlertDialog.Builder showAlert(Activity at, String str) {
		AlertDialog.Builder builder = new AlertDialog.Builder(at);
		
		showAlert(builder, str);
		return builder;
	}

	/*
	 * 함수설명 : Device 에서 DRM 서비스 Modular 를 사용 가능한지 여부를 확인.
	 */
	public static boolean isDrmModular( ) {
		// Requires both Widevine crypto support and API level 19 or higher, since the check is
		// strictly greater than JELLY_BEAN_MR2.
		return (MediaCrypto.isCryptoSchemeSupported(C.WIDEVINE_UUID)
				&& Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2);
	}

}
