package com.zenlatia.asyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.crashlytics.android.Crashlytics;
import com.zenlatia.MainApp;
import com.zenlatia.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Default Async PDF Decryption Task
 *
 */
public class AsyncDecryptPdf extends AsyncTask<Integer, Integer, Intent> {

	/**
	 * Shared by every instance: each constructor replaces it, so onPostExecute dismisses the
	 * dialog built by the most recently constructed task.
	 */
	public static ProgressDialog pdf_dialog = null;
	public Activity mActivity = null;
	public String file = null;
	public String paperTitle = null;


	@Override
	protected void onPreExecute() {
        // The dialog is shown only while the activity is not finishing, so it may never be showing
        // when the task ends.
        if(!mActivity.isFinishing()){

    		pdf_dialog.show();
        }

	}
	
	/**
	 * 
	 * @param act : hook the activity for callback
	 * @param file : pdf file to decrypt
	 * @param paperTitle : title passed to the PDF view
	 */
	public AsyncDecryptPdf(Activity act, String file, String paperTitle) {
		this.mActivity = act;
		this.file = file;
		this.paperTitle = paperTitle;
		pdf_dialog = new ProgressDialog(mActivity);
		pdf_dialog.setTitle(""); 
		pdf_dialog.setMessage(mActivity.getString(R.string.label_please_wait));
	}
	
	@Override
	protected Intent doInBackground(Integer... paramsArray) {
		
		// The decrypted output always goes to the same tmp.pdf, so each run overwrites the
		// previous one.
		String tmp_file = Environment.getDataDirectory()+"/data/"+mActivity.getString(R.string.package_name)+"/files/tmp.pdf";
		Intent intent = new Intent(mActivity, MuPDFActivity.class);
        intent.putExtra("paperTitle", paperTitle); 
		try {
			File tmp = new File(tmp_file);
			if (!tmp.exists())
				tmp.createNewFile();

            FileInputStream fis = new FileInputStream(file); 
            FileOutputStream fos = new FileOutputStream(tmp_file);
            
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); 
            IvParameterSpec ivspec = new IvParameterSpec(MainApp.getCurrentUser().getIv());
            cipher.init(Cipher.DECRYPT_MODE, MainApp.getCurrentUser().getSecretKey(), ivspec); 


            // The output buffer is 4096 bytes, but each read takes at most half of it. An update
            // on 2048 bytes can emit up to 2048 + 16 = 2064 bytes, which fits.
            byte[] decryptedData = new byte[512 * 8]; 
            byte[] encryptedData = new byte[decryptedData.length]; 
            int i; 

            
            while (true){  
            	
                // Cancellation is checked between chunks only. A cancelled run still reaches
                // doFinal and returns the intent.
                if (this.isCancelled())
                	break;
                
	            i = fis.read(encryptedData, 0, encryptedData.length/2); 
	            if (i == -1) {
	                break; 
	            } 
	            int e = cipher.update(encryptedData, 0, i, decryptedData); 
	            fos.write(decryptedData, 0, e); 
                

            } 
            // doFinal writes the last block and strips the padding. A padding or block size error
            // is logged, and the intent is returned without data: no viewer opens on the tmp file.
            try{
            	
	            fos.write(cipher.doFinal()); 
	            fos.flush(); 
	            fos.close(); 
	            fis.close(); 
            } catch (BadPaddingException ex){ 
            	Log.d("file corrupted", "delete it!");
            	return intent;
            } catch (IllegalBlockSizeException ex){
            	Log.d("file corrupted", "delete it!");
            	return intent;
            }

            
			

			
			Uri data_decoded = Uri.parse(tmp_file);
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setData(data_decoded);
			


		} catch(Exception e) {
			// Any other failure is reported, and the intent is returned without action or data, so
			// no viewer is started.
			Crashlytics.getInstance().core.logException(e);
			e.printStackTrace();
		}
			
		return intent;

	}
	
    @Override
    protected void onPostExecute(Intent intent){      
		Crashlytics.getInstance().core.log(Log.DEBUG, "AsyncDecryptPdf.OnPostExecute", "Async cancelled ? // "+this.isCancelled());
		
		//Unless the Async is cancelled
        if (!this.isCancelled()) {
			// The dialog may be absent or never shown, so it is checked before dismissing.
			if (pdf_dialog != null && pdf_dialog.isShowing()) {
        		pdf_dialog.dismiss();
        	}
        	//switch to the PDF view, when there is a decrypted file to show
    		if (intent.getData() != null) mActivity.startActivity(intent);
        }
    }

    @Override
    protected void onCancelled(Intent intent){
		if (pdf_dialog != null && pdf_dialog.isShowing()) {
        	pdf_dialog.dismiss();
        }
    }
}
