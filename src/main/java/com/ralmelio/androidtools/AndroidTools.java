/*
 * Provides device and UI helpers on one shared activity: dialogs, toasts, links into store and
 * messaging apps, sharing, vibration, orientation, brightness and a device id. Most public methods
 * post a Runnable to RunnerActivity.ViewHandler and return at once, so the work runs later on that
 * handler, and a returned 1 reports nothing about the outcome. What the user does in a dialog,
 * such as a pressed button or entered text, goes back through RunnerJNILib as a ds map sent as an
 * async event. Methods that take a font name first copy that asset into the files directory with
 * copyFile, then load it by path and apply it through the inner TypefaceSpan. All of them work
 * through the static mActivity.
 */
package com.ralmelio.androidtools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.yoyogames.runner.RunnerJNILib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AndroidTools extends Activity {
	/**
	 * Captured once from RunnerActivity.CurrentActivity when the class is initialized. Every
	 * dialog, intent and system service call below goes through it, so each one targets whichever
	 * activity was current at that moment.
	 */
	private static Activity mActivity = RunnerActivity.CurrentActivity;
	/**
	 * Holds the text from the last confirmed input dialog. It is overwritten on each OK press, and
	 * the same text is also sent out in the event map.
	 */
	private static String result = "";
	/**
	 * Log tag used when copying a font asset fails.
	 */
	private static String TAG = "yoyo";
	
	  
	/**
	 * Shows a cancelable two-button dialog. No only cancels it, while Yes finishes the activity
	 * and then calls System.exit(0), which ends the whole process.
	 */
	public void md_exit_dialog(String title, String text, String btnYes, String btnNo, String font)
	{
		try {
			// The font is copied from assets into the files directory before the dialog is posted,
			// because Typeface.createFromFile needs a file path. A failed copy is only logged, and
			// the dialog is still built, with plain strings when no copied file is there.
			copyFile(font);
        } catch (IOException e) {
        	Log.e(TAG, e.getMessage());
        }
		
	    // The dialog is built inside the posted runnable, which reads the captured title, text,
	    // labels and font name when it runs rather than when this method is called.
	    RunnerActivity.ViewHandler.post(new Runnable() {
	           public void run() {
	    			AlertDialog.Builder builder = new  AlertDialog.Builder(mActivity);    
	    	    	// Being cancelable, the back key closes the dialog the same way No does,
	    	    	// without running either listener.
	    	    	builder.setCancelable(true);
	    	    	
	    	    	// With no font name or no copied font file, plain strings are used. Otherwise every
	    	    	// text gets the custom typeface through a span.
	    	    	if (font == null || font.isEmpty() || !new File(mActivity.getFilesDir(), font).exists()) {
	    	    		builder.setTitle(title);
		    	    	builder.setMessage(text);
		        		builder.setNegativeButton(btnNo, new DialogInterface.OnClickListener() {
		            		public void onClick(DialogInterface dialog, int id) {
		            			// Cancelling only closes the dialog, and nothing is reported back.
		            			dialog.cancel();
		            			}
		        		});
		        		builder.setPositiveButton(btnYes, new DialogInterface.OnClickListener() {
		            		public void onClick(DialogInterface dialog, int id) {
		            			// finish() is called before System.exit(0), so the activity gets
		            			// its finishing call before the process is terminated.
		            			mActivity.finish();
		    	                System.exit(0);
		            		}
		        		});
	    	    	} else {
	    	    		// The typeface is loaded from the same path that copyFile wrote to: the
	    	    		// files directory, then "/", then the name.
	    	    		Typeface typeface  = Typeface.createFromFile(mActivity.getFilesDir() + "/" + font);
	    	    		// One span instance is reused on all four strings. It carries only the
	    	    		// final typeface and no per-string state.
	    	    		TypefaceSpan typefaceSpan = new TypefaceSpan(typeface);
	    	    		
	    	    		SpannableString spannableTitle = new SpannableString(title);
	    	    		// The span runs from index 0 to length, which covers the whole string.
	    	    		// SPAN_EXCLUSIVE_EXCLUSIVE keeps it from growing over text inserted at
	    	    		// either edge.
	    	    		spannableTitle.setSpan(typefaceSpan, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	    		builder.setTitle(spannableTitle);
	    	    		
	    	    		SpannableString spannableMessage = new SpannableString(text);
	    	    		spannableMessage.setSpan(typefaceSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         
	    	    		builder.setMessage(spannableMessage);

	    	    		SpannableString spannableNo = new SpannableString(btnNo);
	    	    		spannableNo.setSpan(typefaceSpan, 0, btnNo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);            
	    	    		builder.setNegativeButton(spannableNo, new DialogInterface.OnClickListener() {
		            		public void onClick(DialogInterface dialog, int id) {
		            			dialog.cancel();
		            			}
		        		});
	    	    		
	    	    		SpannableString spannableYes = new SpannableString(btnYes);
	    	    		spannableYes.setSpan(typefaceSpan, 0, btnYes.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);            
	    	    		builder.setPositiveButton(spannableYes, new DialogInterface.OnClickListener() {
		            		public void onClick(DialogInterface dialog, int id) {
		            			mActivity.finish();
		    	                System.exit(0);
		            		}
		        		});
	    	    		
	    	    	}

					// The dialog is created and shown on the handler's thread, after both branches
					// have filled in the builder.
					AlertDialog alert = builder.create();
	    			alert.show();
	           }
	    	});
	}
	
	/**
	 * Shows a toast of message, in the custom font when it can be loaded.
	 */
	public void md_toast(String message, double duration, String font)  {
		// The value is truncated toward zero and passed as the Toast duration, whose standard
		// values are Toast.LENGTH_SHORT (0) and Toast.LENGTH_LONG (1). For example, 1.7 becomes 1,
		// the long duration.
		final int length = (int) duration;   
		
		try {
			// Copies the font before posting, so the file exists by the time the runnable checks
			// for it.
			copyFile(font);
        } catch (IOException e) {
        	Log.e(TAG, e.getMessage());
        }
		
		RunnerActivity.ViewHandler.post( new Runnable(){
            public void run(){

    	    	// Uses the same fallback test as the dialogs: a null or empty name, or no copied
    	    	// file, gives a plain toast.
    	    	if (font == null || font.isEmpty() || !new File(mActivity.getFilesDir(), font).exists()) {
            		Toast.makeText(mActivity, message, length).show();
    	    	} else {
    	    		Typeface typeface  = Typeface.createFromFile(mActivity.getFilesDir() + "/" + font);
    	    		TypefaceSpan typefaceSpan = new TypefaceSpan(typeface);
    	    		
    	    		SpannableString spannableMessage = new SpannableString(message);
    	    		spannableMessage.setSpan(typefaceSpan, 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         
    	    		
    	
                	// Toast.makeText accepts a CharSequence, so the spanned message keeps its
                	// typeface.
                	Toast.makeText(mActivity, spannableMessage, length).show();
    	    	}
            	
            }
        });
		
	}
	
	/********** START BAZAAR STORE **********/
	public void md_bazaar_rate(final String packageName) {        
		// Opens the store's review page for packageName through the store's own URI scheme.
		// setPackage limits resolution to that store app, so when it is not installed
		// startActivity throws and the catch shows the fixed toast.
		RunnerActivity.ViewHandler.post(
				new Runnable() {
			        public void run() {
			        	try {
				  			// ACTION_EDIT is the only difference from md_bazaar_app, which sends
				  			// the same details URI with ACTION_VIEW.
				  			Intent intent = new Intent(Intent.ACTION_EDIT);			
				  			intent.setData(Uri.parse("bazaar://details?id=" + packageName));
				  			intent.setPackage("com.farsitel.bazaar");			
				  			mActivity.startActivity(intent);
		                }
		                catch (Exception e) { 
		                	// This fixed message is shown for any failure, including a missing
		                	// store app.
		                	Toast.makeText(mActivity, "?????  ?? ??? ?????? ???? ???", Toast.LENGTH_LONG).show();
		                } 
			        }
		});
	}
	
	public void md_bazaar_app(final String packageName) {
		
		// Opens the app's details page in the same store, using ACTION_VIEW and the package-bound
		// intent.
		RunnerActivity.ViewHandler.post(
				new Runnable() {
			        public void run() {
			        	try {
				        	Intent intent = new Intent( Intent.ACTION_VIEW);
				  			intent.setData(Uri.parse("bazaar://details?id=" + packageName));
				  			intent.setPackage("com.farsitel.bazaar");
				  			mActivity.startActivity(intent);	
		                }
		                catch (Exception e) { 
		                	Toast.makeText(mActivity, "?????  ?? ??? ?????? ???? ???", Toast.LENGTH_LONG).show();
		                } 
			        }
		});
	}
	
	public void md_bazaar_developer(final String userName) {
		
		// Opens the store's author collection, with userName placed in the aid query parameter.
		RunnerActivity.ViewHandler.post(
				new Runnable() {
			        public void run() {
			        	try {
				        	Intent intent = new Intent( Intent.ACTION_VIEW);				        	
				        	intent.setData(Uri.parse("bazaar://collection?slug=by_author&aid=" + userName));
				        	intent.setPackage("com.farsitel.bazaar");
				        	mActivity.startActivity(intent);
		                }
		                catch (Exception e) { 
		                	Toast.makeText(mActivity, "?????  ?? ??? ?????? ???? ???", Toast.LENGTH_LONG).show();
		                } 
			        }
		});
	}
	/********** END BAZAAR STORE **********/
	
	
	/********** START MYKET STORE **********/
	public void md_myket_rate(final String packageName) {        
		// Opens the comment screen of the second store. The package name sits inside the
		// Intent-fragment part of the URI, between "package=" and ";end".
		RunnerActivity.ViewHandler.post(
				new Runnable() {
			        public void run() {
			        	try {
			        		Intent intent = new Intent(Intent.ACTION_VIEW);
			        		intent.setData(Uri.parse("myket://comment/#Intent;scheme=comment;package="+packageName+";end"));
			        		intent.setPackage("ir.mservices.market");
			        		mActivity.startActivity(intent);
		                }
		                catch (Exception e) { 
		                	Toast.makeText(mActivity, "?????  ?? ??? ?????? ???? ???", Toast.LENGTH_LONG).show();
		                } 
			        }
		});
	}
	
	public void md_myket_app(final String packageName) {	
		// Opens the app page in the same store, using the same fragment form with a different
		// scheme.
		RunnerActivity.ViewHandler.post(
				new Runnable() {
			        public void run() {
			        	try {
			        		Intent intent = new Intent(Intent.ACTION_VIEW);
			        		intent.setData(Uri.parse("myket://application/#Intent;scheme=myket;package="+packageName+";end"));
			        		intent.setPackage("ir.mservices.market");		        		
			        		mActivity.startActivity(intent);
		                }
		                catch (Exception e) { 
		                	Toast.makeText(mActivity, "?????  ?? ??? ?????? ???? ???", Toast.LENGTH_LONG).show();
		                } 
			        }
		});
	}
	
	public void md_myket_developer(final String packageName) {	
		// The http URL is bound by setPackage to the store app, so a browser will not take it. If
		// the store app is missing, startActivity throws and the toast is shown.
		RunnerActivity.ViewHandler.post(
				new Runnable() {
			        public void run() {
			        	try {
			        		Intent intent = new Intent(Intent.ACTION_VIEW);
			        		intent.setData(Uri.parse("http://myket.ir/DeveloperApps.aspx?Packagename="+packageName));
			        		intent.setPackage("ir.mservices.market");		        		
			        		mActivity.startActivity(intent);
		                }
		                catch (Exception e) { 
		                	Toast.makeText(mActivity, "?????  ?? ??? ?????? ???? ???", Toast.LENGTH_LONG).show();
		                } 
			        }
		});
	}
	/********** END MYKET STORE **********/
	
	
	/********** START IRANAPPS STORE **********/
	public void md_iranapps_rate(final String packageName) {        
		// Opens the review screen, with the package name in the path and a=comment&r=5 as the
		// query.
		RunnerActivity.ViewHandler.post(
				new Runnable() {
			        public void run() {
			        	try {
			        		Intent intent = new Intent(Intent.ACTION_VIEW);
			        		intent.setData(Uri.parse("iranapps://app/"+packageName+"?a=comment&r=5"));
			        		intent.setPackage("ir.tgbs.android.iranapp");
			        		mActivity.startActivity(intent);
		                }
		                catch (Exception e) { 
		                	Toast.makeText(mActivity, "????? ???  ?? ??? ?????? ???? ???", Toast.LENGTH_LONG).show();
		                } 
			        }
		});
	}
	
	public void md_iranapps_app(final String packageName) {	
		// Opens the app page of the same store, with ";end" appended directly after the package
		// name in the path.
		RunnerActivity.ViewHandler.post(
				new Runnable() {
			        public void run() {
			        	try {
			        		Intent intent = new Intent(Intent.ACTION_VIEW);
			        		intent.setData(Uri.parse("iranapps://app/"+packageName+";end"));
			        		intent.setPackage("ir.tgbs.android.iranapp");      		
			        		mActivity.startActivity(intent);
		                }
		                catch (Exception e) { 
		                	Toast.makeText(mActivity, "????? ???  ?? ??? ?????? ???? ???", Toast.LENGTH_LONG).show();
		                } 
			        }
		});
	}
	
	public void md_iranapps_developer(final String userName) {	
		// Opens the user page, with userName as the last path segment.
		RunnerActivity.ViewHandler.post(
				new Runnable() {
			        public void run() {
			        	try {
			        		Intent intent = new Intent(Intent.ACTION_VIEW);
			        		intent.setData(Uri.parse("iranapps://user/"+userName));
			        		intent.setPackage("ir.tgbs.android.iranapp");     		
			        		mActivity.startActivity(intent);
		                }
		                catch (Exception e) { 
		                	Toast.makeText(mActivity, "????? ???  ?? ??? ?????? ???? ???", Toast.LENGTH_LONG).show();
		                } 
			        }
		});
	}
	/********** END IRANAPPS STORE **********/
	
	/********** START CANDO STORE **********/
	public void md_cando_rate(final String packageName) {        
		// No package is set here, so any installed app that registered this scheme can take the
		// intent. If none has, startActivity throws and the toast is shown.
		RunnerActivity.ViewHandler.post(
				new Runnable() {
			        public void run() {
			        	try {
			        		Intent intent = new Intent(Intent.ACTION_VIEW);
			        		intent.setData(Uri.parse("cando://leave-review?id="+packageName));    		
			        		mActivity.startActivity(intent);
		                }
		                catch (Exception e) { 
		                	Toast.makeText(mActivity, "????  ?? ??? ?????? ???? ???", Toast.LENGTH_LONG).show();
		                } 
			        }
		});
	}
	
	public void md_cando_app(final String packageName) {	
		// Opens the app details page by id, again without binding the intent to a package.
		RunnerActivity.ViewHandler.post(
				new Runnable() {
			        public void run() {
			        	try {
			        		Intent intent = new Intent(Intent.ACTION_VIEW);
			        		intent.setData(Uri.parse("cando://details?id="+packageName));     		
			        		mActivity.startActivity(intent);
		                }
		                catch (Exception e) { 
		                	Toast.makeText(mActivity, "????  ?? ??? ?????? ???? ???", Toast.LENGTH_LONG).show();
		                } 
			        }
		});
	}
	
	public void md_cando_developer(final String userName) {	
		// Opens the publisher page, with userName passed as the id parameter.
		RunnerActivity.ViewHandler.post(
				new Runnable() {
			        public void run() {
			        	try {
			        		Intent intent = new Intent(Intent.ACTION_VIEW);
			        		intent.setData(Uri.parse("cando://publisher?id="+userName));
			        		mActivity.startActivity(intent);
		                }
		                catch (Exception e) { 
		                	Toast.makeText(mActivity, "????  ?? ??? ?????? ???? ???", Toast.LENGTH_LONG).show();
		                } 
			        }
		});
	}
	/********** END CANDO STORE **********/
	
	/********** START PARSHUB STORE **********/
	public void md_parshub_rate(final String packageName) {        
		// Opens the comment screen, with the package name given as the q parameter.
		RunnerActivity.ViewHandler.post(
				new Runnable() {
			        public void run() {
			        	try {
			        		Intent intent = new Intent(Intent.ACTION_VIEW);
			        		intent.setData(Uri.parse("parshub://comment?q="+packageName));    		
			        		mActivity.startActivity(intent);
		                }
		                catch (Exception e) { 
		                	Toast.makeText(mActivity, "???? ??? ?? ??? ?????? ???? ???", Toast.LENGTH_LONG).show();
		                } 
			        }
		});
	}
	
	public void md_parshub_app(final String packageName) {	
		// Opens the app through a search query for the package name rather than a details page.
		RunnerActivity.ViewHandler.post(
				new Runnable() {
			        public void run() {
			        	try {
			        		Intent intent = new Intent(Intent.ACTION_VIEW);
			        		intent.setData(Uri.parse("parshub://search?q="+packageName));
			        		mActivity.startActivity(intent);
		                }
		                catch (Exception e) { 
		                	Toast.makeText(mActivity, "???? ??? ?? ??? ?????? ???? ???", Toast.LENGTH_LONG).show();
		                } 
			        }
		});
	}
	
	public void md_parshub_developer(final String userName) {	
		// Opens the collection with type APP, with userName as its id.
		RunnerActivity.ViewHandler.post(
				new Runnable() {
			        public void run() {
			        	try {
			        		Intent intent = new Intent(Intent.ACTION_VIEW);
			        		intent.setData(Uri.parse("parshub://collection?type=APP&id="+userName));
			        		mActivity.startActivity(intent);
		                }
		                catch (Exception e) { 
		                	Toast.makeText(mActivity, "???? ??? ?? ??? ?????? ???? ???", Toast.LENGTH_LONG).show();
		                } 
			        }
		});
	}
	/********** END PARSHUB STORE **********/
	
	/********** START AVVAL MARKET STORE **********/
	public void md_avvalmarket_rate(final String packageName) {        
		// An explicit ComponentName names both the package and the activity class, so only that
		// activity can receive the intent. If it is missing, the call throws and the toast is
		// shown.
		RunnerActivity.ViewHandler.post(
				new Runnable() {
			        public void run() {
			        	try {
			        		Intent intent = new Intent();
			        		intent.setAction(Intent.ACTION_VIEW);
			        		intent.setComponent(new ComponentName("com.hrm.android.market", "com.hrm.android.market.main.view.RateActivity"));
			        		intent.setData(Uri.parse("market://rate?id=" + packageName));
			        		mActivity.startActivity(intent);
		                }
		                catch (Exception e) { 
		                	Toast.makeText(mActivity, "??? ????? ?? ??? ?????? ???? ???", Toast.LENGTH_LONG).show();
		                } 
			        }
		});
	}
	/********** END AVVAL MARKET STORE **********/
	
	/********** START GENERAL MARKET STORE **********/
	public void md_market_rate(final String packageName) {        
		RunnerActivity.ViewHandler.post(
				new Runnable() {
			        public void run() {
			        	try {			  			
				        	Intent intent = new Intent( Intent.ACTION_VIEW);
				        	intent.setData(Uri.parse("market://details?id="+packageName));
				        	mActivity.startActivity(intent);
		                }
		                catch (Exception e) { 
		                	Toast.makeText(mActivity, "??? ????? ?? ??? ?????? ???? ???", Toast.LENGTH_LONG).show();
		                } 
			        }
		});
	}
	
	/********** END GENERAL MARKET STORE **********/

	/********** START SOCIAL NETWORK **********/
	public void md_instagram_profile(final String username) {
	    // Opens a profile in the app through its URL handler activity.
	    RunnerActivity.ViewHandler.post(
	    new Runnable() {
	        public void run() {
	            try {
	                // When the app is not installed, getLaunchIntentForPackage returns null, so
	                // the next call throws and the catch shows the toast.
	                Intent intent=mActivity.getPackageManager().getLaunchIntentForPackage("com.instagram.android");
	                // Replaces the launcher component so that the URL handler activity receives
	                // the profile URL set on the next line.
	                intent.setComponent(new ComponentName("com.instagram.android", "com.instagram.android.activity.UrlHandlerActivity"));
	                intent.setData(Uri.parse("http://instagram.com/_u/"+username));
	                mActivity.startActivity(intent);           
	            }
	            catch (Exception e) {
	                Toast.makeText(mActivity, "?????????? ?? ??? ?????? ???? ???", Toast.LENGTH_LONG).show();
	            }
	        }
	    });
	}
  
  public void md_telegram_profile(final String username) {
    RunnerActivity.ViewHandler.post(
    new Runnable() {
			public void run() {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("tg://resolve?domain=" + username));
					mActivity.startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(mActivity, "?????? ?? ??? ?????? ???? ???", Toast.LENGTH_LONG).show();
				}
			}
		});
  }
	/********** END SOCIAL NETWORK **********/
	
	public void md_share_text(final String title, final String text) {
		// Offers text/plain text through the system chooser, which shows title as its heading. The
		// request code passed is 0.
		RunnerActivity.ViewHandler.post( new Runnable(){
		           public void run(){
		        	   try {
		        		   Intent sendIntent = new Intent();
		        		   sendIntent.setAction(Intent.ACTION_SEND);
		        		   sendIntent.setType("text/plain");
		        		   sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		        		   mActivity.startActivityForResult(Intent.createChooser(sendIntent, title),0);
		        	   }
		        	   catch (Exception e) {
		        		   Toast.makeText(mActivity, "?????? ?? ???? ????? ?? ??? ?????? ???? ???", Toast.LENGTH_LONG).show();
					    } 
		          }
		        });
	}
	
	public void md_share_app(final String title, final String packageName) {
		// Shares the installed APK of packageName through the chooser.
		RunnerActivity.ViewHandler.post( new Runnable(){
			public void run(){
				try {
					PackageManager packageManager = mActivity.getPackageManager();
					// getApplicationInfo throws NameNotFoundException for a package that is not
					// installed, and that lands in the catch.
					ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);		
					// publicSourceDir is the path of the package's APK file, which is attached as
					// EXTRA_STREAM.
					File apkFile = new File(applicationInfo.publicSourceDir);		
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("application/*");
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(apkFile));     
					mActivity.startActivityForResult(Intent.createChooser(intent, title),0);                  
				   } 
				   catch (Exception e) {
					   Toast.makeText(mActivity, "?????? ?? ???? ????? ?? ??? ?????? ???? ???", Toast.LENGTH_LONG).show();
				   }
		                  
			}
		});
	}
  
  /**
   * Both doubles are truncated toward zero before being passed on; for example, 2.9 becomes 2.
   * Nothing is shown if the call fails.
   */
  public void md_custom_toast(final String text, double duration, double tType) {
  	final int length = (int) duration;
  	final int type = (int) tType;
  	RunnerActivity.ViewHandler.post ( new Runnable(){
          public void run(){
        	  TastyToast.makeText(mActivity, text, length, type);	
          }
      });
  }
	
	/**
	 * Returns the first usable id from a fixed chain: ANDROID_ID, then the telephony device id,
	 * then the Wi-Fi MAC address, and otherwise "DEVICE_ID_ERROR". This method runs on the calling
	 * thread, not on the view handler.
	 */
	public String md_device_id()
	{
		String deviceId;
		try
		{
			deviceId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID); 
			
			// Known shared ANDROID_ID value on some devices; fall back to the telephony id
			if ("9774d56d682e549c".equals(deviceId) || deviceId == null)
			{			
				// getDeviceId needs the phone-state permission, and if it is refused the call
				// throws, which sends the method to the catch below.
				final TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);		 
				deviceId = tm.getDeviceId();	  	
			}	
			  
			// Reached when both earlier sources gave null.
			if (deviceId == null)
			{			
				WifiManager wifiManager = (WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);
				deviceId = wifiManager.getConnectionInfo().getMacAddress();
			}	
		}
		catch(Exception e)
		{
			// An exception at any step ends the chain here, even if an earlier source already
			// produced a value.
			deviceId = "DEVICE_ID_ERROR";
		}
		// Guards the case where all three sources returned null without throwing.
		if (deviceId == null) deviceId = "DEVICE_ID_ERROR"; 
		
		return deviceId;		
	}
	
	/**
	 * Returns 1 when the device has a vibrator and 0 otherwise. It runs directly on the calling
	 * thread.
	 */
	public double md_vibrate_supported()
	{
		Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		if(v.hasVibrator())
		{
			return 1;
		}
		else
		{
			return 0;			
		}
	}
  
	public void md_vibrate(double length)
	{
		// The duration is truncated to whole milliseconds and widened to long for
		// Vibrator.vibrate; for example, 250.9 becomes 250 ms.
		final int duration = (int) length;
		RunnerActivity.ViewHandler.post ( new Runnable(){
			public void run(){
				Vibrator vib = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
				vib.vibrate(duration);
			}
		});
	}
	
	/**
	 * Maps a code to a requested orientation: 0 is landscape, 1 portrait, 2 reverse landscape and
	 * 3 reverse portrait. For example, 2.4 truncates to 2 and gives reverse landscape. Any other
	 * code changes nothing.
	 */
	public double md_set_orientation(double orientation)
    {
        final int orientationCode = (int) orientation;
        RunnerActivity.ViewHandler.post (new Runnable(){
            public void run(){
                switch (orientationCode) {
                case 0:
                	mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case 1:
                	mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case 2:
                	mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case 3:
                	mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                }
            }
        });
        // Returns 1 right away, before the posted change has run and whatever the code was.
        return 1;
    }
	
	/**
	 * Sets this window's brightness override. WindowManager.LayoutParams.screenBrightness uses 0
	 * to 1, where 0.5 is half brightness, and a negative value means the user's setting is used.
	 */
	public double md_set_brightness(final double brightness)
	{
	  RunnerActivity.ViewHandler.post (new Runnable(){
		  public void run(){
				   WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
				   // Changing the field on the params object has no visible effect until the
				   // params are passed back to setAttributes.
				   lp.screenBrightness = (float) brightness;
				   
				   // SetTask carries the activity and params to runOnUiThread, which calls
				   // Window.setAttributes on the UI thread.
				   SetTask sTask = new SetTask();
				   sTask.setParams(mActivity, lp);
				   mActivity.runOnUiThread(sTask);
						  
		  	}
	  });
		  
	  return 1;     
	}
	
    /**
     * Opens a chat with number in the messaging app. The number is sent as an smsto: URI with
     * ACTION_SENDTO and is bound to that app's package.
     */
    public double md_whatsapp(final String number) {
        RunnerActivity.ViewHandler.post(
            new Runnable() {
            public void run() {
                try {
                    Uri uri = Uri.parse("smsto:" + number);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    // FLAG_ACTIVITY_NEW_TASK makes the chat start in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage("com.whatsapp");
                    mActivity.startActivity(intent);
                } catch (Exception e) {
                	Toast.makeText(mActivity, "?????? ???? ?? ?? ??? ?????? ???? ???", Toast.LENGTH_LONG).show();
                }
            }
        });

        return 1;
    }
	
	/**
	 * Formats the chosen date into the field with the caller's pattern. Locale.US keeps digits and
	 * month names fixed whatever the device locale is.
	 */
	private void updateLabel(Calendar myCalendar, EditText edittext, String format) {
	    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
	    edittext.setText(sdf.format(myCalendar.getTime()));
	}
	
	/**
	 * Shows a text-entry dialog and reports the entered text as an async event when OK is pressed.
	 */
	public double md_input_dialog(final double type, final String title, final String message, final String ok, final String cancel, String hint, final String format)
	{
		// One EditText is created here and captured by the dialog, the OK listener and the date
		// listener, so all three read and write the same view.
		final EditText input = new EditText(mActivity);
		input.setHint(hint);
		// Code mapping: 0 is text, 1 is number, 2 is phone, 3 is password text, 4 is multi-line
		// text, 5 is date, and any other code is plain text.
		final int typeCode = (int) type;
		switch (typeCode) {
        	case 0 :
        		input.setInputType(InputType.TYPE_CLASS_TEXT);
        		break;
        	case 1 :
        		input.setInputType(InputType.TYPE_CLASS_NUMBER);
        		break;
        	case 2 :
        		input.setInputType(InputType.TYPE_CLASS_PHONE);
        		break;
        	case 3 :
        		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        		break;
        	case 4 :
        		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        		break;
        	// Date mode keeps the EditText's default input type, and its value comes from the date
        	// picker wired up after the dialog is shown.
        	case 5 :
        		// date input: filled in by the date picker below
        			break;
                default:
                	input.setInputType(InputType.TYPE_CLASS_TEXT);
        }
	    
		// The calendar starts at the current time and keeps the last picked date, so the picker
		// reopens on it.
		final Calendar myCalendar = Calendar.getInstance();
		final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
	
	    @Override
	    public void onDateSet(DatePicker view, int year, int monthOfYear,
	                          int dayOfMonth) {
	        myCalendar.set(Calendar.YEAR, year);
	        // monthOfYear is zero-based, the same as Calendar.MONTH, so 0 is January and the value
	        // is stored as is.
	        myCalendar.set(Calendar.MONTH, monthOfYear);
	        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	        // Each pick overwrites the field with the newly formatted date.
	        updateLabel(myCalendar, input, format);
	    }
	
	};
		RunnerActivity.ViewHandler.post (new Runnable(){
		public void run(){
			new AlertDialog.Builder(mActivity)
		    .setTitle(title)
		    .setMessage(message)
		    .setView(input)
		    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) { 
		        	dialog.dismiss();	        	
					// The text is stored in the static field before the event is sent, so result
					// and the map's "result" entry hold the same string.
					result = input.getText().toString();
					// Builds a map with type "InputDialog" and the text, then passes it to the
					// runner with the same event code that the dialog buttons use.
					int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
					RunnerJNILib.DsMapAddString(dsMapIndex, "type", "InputDialog");
					RunnerJNILib.DsMapAddString(dsMapIndex,"result", result);					
					RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex,70);					
		        }
		    }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
		        // Cancel only closes the dialog, and no event is sent.
		        public void onClick(DialogInterface dialog, int whichButton) {
		            dialog.dismiss();
		        }
		    }).show();
			
			// The raw double is compared here, so only exactly 5.0 attaches the picker, while the
			// switch above also treats 5.3 as date mode.
			if (type == 5) {
				input.setOnClickListener(new View.OnClickListener(){
		            public void onClick(View v) {
		                // The picker opens on the calendar's current year, month and day, and
		                // onDateSet above writes the pick back.
		                new DatePickerDialog(mActivity, date, myCalendar
		                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
		                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
		            }
		        });
			}
		}});
		
		// Returns 1 before the user has answered; the answer arrives only through the async event.
		return 1; 
	}
	
	/**
	 * Shows a dialog of up to three buttons and reports the pressed one as an async event with
	 * "button" set to 1, 2 or 3.
	 */
	public double md_dialog(String title, String message, String button1, String button2, String button3, String font)
	{
		try {
			// The copy runs before posting, so the font file is present when the branch below
			// checks for it.
			copyFile(font);
        } catch (IOException e) {
        	Log.e(TAG, e.getMessage());
        }
		
		 RunnerActivity.ViewHandler.post (new Runnable(){
	      public void run(){
	    	AlertDialog.Builder builder = new  AlertDialog.Builder(mActivity);
	    	// The dialog is not cancelable, so the back key does not close it; only a button press
	    	// does.
	    	builder.setCancelable(false);
	    	    	
	    	if (font == null || font.isEmpty() || !new File(mActivity.getFilesDir(), font).exists()) {
	    		builder.setTitle(title);
    	    	builder.setMessage(message);
    	    	// An empty label skips its button. For example, button1="" and button2="" with
    	    	// button3="OK" give a single positive button that reports 3.
    	    	if(button1.length()>0)
    	    	{
	        		builder.setNegativeButton(button1, new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog, int id) {
	            			dialog.dismiss();	            			
	            			// Each button sends a new map with type "Dialog" and its fixed number:
	            			// 1 for the negative button, 2 for the neutral one and 3 for the
	            			// positive one.
	            			int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
	    					RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Dialog");
	    					RunnerJNILib.dsMapAddInt(dsMapIndex,"button",1);					
	    					RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex,70);
	            		}
	        		});
    	    	}

				if(button2.length()>0)
				{
		    		builder.setNeutralButton(button2, new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int id) {
		        			dialog.dismiss();
		        			int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
							RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Dialog");
							RunnerJNILib.dsMapAddInt(dsMapIndex,"button",2);					
							RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex,70);
		        		}
		    		});
				}

				if(button3.length()>0)
				{
		    		builder.setPositiveButton(button3, new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int id) {
		        			dialog.dismiss();
		        			int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
							RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Dialog");
							RunnerJNILib.dsMapAddInt(dsMapIndex,"button",3);					
							RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex,70);
		        		}
		    		});
				}
	    	} else {
	    		// In the font branch, every shown label and the message get the same span, while
	    		// the button numbers stay as in the plain branch.
	    		Typeface typeface  = Typeface.createFromFile(mActivity.getFilesDir() + "/" + font);
    	    	TypefaceSpan typefaceSpan = new TypefaceSpan(typeface);
    	    		
    	    	SpannableString spannableTitle = new SpannableString(title);
    	    	spannableTitle.setSpan(typefaceSpan, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	    builder.setTitle(spannableTitle);
	    		    	    		
    	    	SpannableString spannableMessage = new SpannableString(message);
    	    	spannableMessage.setSpan(typefaceSpan, 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         
    	    	builder.setMessage(spannableMessage);

    	    	if(button1.length()>0)
    	    	{
	    	    	SpannableString spannableButton1 = new SpannableString(button1);
	    	    	spannableButton1.setSpan(typefaceSpan, 0, button1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);            
	        		builder.setNegativeButton(spannableButton1, new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog, int id) {
	            			dialog.dismiss();
	            			int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
	    					RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Dialog");
	    					RunnerJNILib.dsMapAddInt(dsMapIndex,"button",1);					
	    					RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex,70);
	            		}
	        		});
    	    	}
    	    	
				if(button2.length()>0)
				{
					SpannableString spannableButton2 = new SpannableString(button2);
	    	    	spannableButton2.setSpan(typefaceSpan, 0, button2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		    		builder.setNeutralButton(spannableButton2, new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int id) {
		        			dialog.dismiss();
		        			int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
							RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Dialog");
							RunnerJNILib.dsMapAddInt(dsMapIndex,"button",2);					
							RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex,70);
		        		}
		    		});
				}

				if(button3.length()>0)
				{

					SpannableString spannableButton3 = new SpannableString(button3);
		    	    spannableButton3.setSpan(typefaceSpan, 0, button3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		    		builder.setPositiveButton(spannableButton3, new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int id) {
		        			dialog.dismiss();
		        			int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
							RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Dialog");
							RunnerJNILib.dsMapAddInt(dsMapIndex,"button",3);					
							RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex,70);
		        		}
		    		});
				}
	    		
	    	}

			// The dialog is shown once, after the builder holds every non-empty button from
			// whichever branch ran.
			AlertDialog alert = builder.create();
	    	alert.show();
		}});
		 
		// Returns 1 at once; the pressed button is known only from the event.
		return 1;
	}
		
	
  
	// Copies an asset file into the app's files directory so it can be loaded by path
	private void copyFile(String name) throws IOException {
		// An existing file with the same name is overwritten on every call. The asset is opened
		// first, so a missing asset leaves no file behind.
		byte[] buffer = new byte[1024];
		// Holds how many bytes the last read filled in the 1024-byte buffer.
		int length;
		
		// Both streams are opened in try-with-resources, so they are closed on every exit,
		// including a failing read or write.
		try (InputStream myInput = mActivity.getAssets().open(name);
				OutputStream myOutput = new FileOutputStream(mActivity.getFilesDir() + "/" + name)) {
	
	    // read returns -1 at the end of the stream. The test stops on any count that is not
	    // positive, and each chunk is written only up to length bytes.
	    while ((length = myInput.read(buffer)) > 0) {
	    	myOutput.write(buffer, 0, length);
	    }

	    myOutput.flush();
		}
	}
	
	/**
	 * Applies one typeface while text is both measured and drawn. Because it extends
	 * MetricAffectingSpan, line layout is computed with the same font that paints the glyphs.
	 */
	private class TypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        public TypefaceSpan(Typeface typeface) {
            // A null typeface is refused here, so apply never sets a null typeface on the paint.
            if (typeface == null) {
                throw new IllegalArgumentException("typeface is null");
            }
            this.typeface = typeface;
        }

        /**
         * Drawing and measuring both route to apply, so the widths used for layout match the
         * painted glyphs.
         */
        @Override
        public void updateDrawState(TextPaint drawState) {
            apply(drawState);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            apply(paint);
        }

        private void apply(Paint paint) {
            paint.setTypeface(this.typeface);
        }
    }
	
	/**
	 * Runnable that applies stored window layout params to an activity, used by md_set_brightness
	 * through runOnUiThread.
	 */
	private class SetTask implements Runnable {
		   
		private Activity target = null;
		private WindowManager.LayoutParams lp = null;
		
		@Override
	   	public void run(){
		   	// setParams must have been called first, because this line reads both the target
		   	// activity and the params it stored.
		   	target.getWindow().setAttributes(lp);
	   	}
	   
	   	public void setParams(Activity act , WindowManager.LayoutParams params){
		   target = act;
		   lp = params;
	   	}
   	}
}
