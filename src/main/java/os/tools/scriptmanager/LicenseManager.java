/*
 * Decides whether the app is licensed by reading license.dat from the files directory and checking
 * an RSA signature on its text. The check uses the public key of a certificate that signed the
 * installed package, and that key must equal one of two built-in keys. isLicensed runs the check
 * once per process and caches the result and the customer email in static fields. installLicense
 * and uninstallLicense only ask for confirmation and leave the writing, deleting and restarting to
 * their listeners.
 */
package os.tools.scriptmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import os.tools.utils.SystemTools;

public final class LicenseManager {
	/**
	 * Set before the file is read, so a missing file also caches false for the rest of the
	 * process.
	 */
	private static boolean licenseChecked=false;
	private static boolean licenseValid=false;
	/**
	 * Empty unless a valid license is found; NONE when the field is present but its value is
	 * blank.
	 */
	private static String customerEmail="";

	/**
	 * DER-encoded RSA public keys of the certificates allowed to sign the package.
	 */
	private static final byte[] signerKeyOne={ /* SIGNER_KEY_ONE_PLACEHOLDER */ };

	private static final byte[] signerKeyTwo={ /* SIGNER_KEY_TWO_PLACEHOLDER */ };

	public static boolean isLicensed(Context context){
		if (licenseChecked) return licenseValid;
		licenseChecked=true;
		File licenseFile=new File(context.getFilesDir(),"license.dat");
		if (!licenseFile.exists())
			return false;
		String str=readLicenseFile(licenseFile);
		licenseValid=isLicenseDataValid(context, str);
		if (licenseValid){
			// The marker is 15 characters long, so for a field value abc the value runs from just
			// after the marker to the next newline and yields abc. A marker at the very start of
			// the text is not taken, because index must be above 0.
			int index=str.indexOf("customerEmail: ");//Optional field
			if (index>0){
				index+=15;
				int index2=str.substring(index).indexOf('\n');
				customerEmail=str.substring(index, index+index2);
				if (customerEmail==null || customerEmail.equals(""))
					customerEmail="NONE";
			}
		} else {
			customerEmail="";
		}
		return licenseValid;
	}

	/**
	 * Rejects the text when an expires field holds a past date, then verifies the signature over
	 * everything before the license marker. Any exception, such as a missing marker or a date that
	 * does not parse, returns false.
	 */
	private static boolean isLicenseDataValid(Context context,String str){
		try{
			int index=str.indexOf("expires: ");
			if (index>0){
				int index2=str.substring(index+9).indexOf('\n');
				String expiryDate=str.substring(index+9, index+9+index2);
				Date date = (new SimpleDateFormat("yyyy-MM-dd", Locale.US)).parse(expiryDate);
				Date today = new Date();
				// The parsed date is the start of that day in the default time zone, so the
				// license stops being valid as soon as that day begins.
				if (today.after(date)) return false;
			}

			index=str.indexOf("license: ");
			String licenseData=str.substring(0, index);
			index+=9;
			// Only the 256 characters right after the marker form the signature; a shorter tail
			// throws and returns false.
			String signature=str.substring(index, index+256);
			return verifySignature(context,licenseData,  SystemTools.hexStringToByteArray(signature));
		}catch (Exception e){
			return false;
		}
	}

	public static boolean verifySignature(Context context,String licenseData,byte[] SIGNATURE){
		Signature[] sigs;
		try{
			PackageManager pkgmgr = context.getPackageManager();
			PackageInfo pInfo;
			try{
				pInfo=pkgmgr.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			} catch (PackageManager.NameNotFoundException ne) {
				return false;
			}	
			sigs=pInfo.signatures;

			// The comparison below checks lengths only against signerKeyTwo, so both keys must
			// have the same length.
			if (signerKeyOne.length != signerKeyTwo.length)
				throw new RuntimeException("UX");

			//Check every signing certificate of the package
			for (int i=0;i<sigs.length;i++){
				CertificateFactory cf;
				byte[] currentpk=sigs[i].toByteArray();
				InputStream in = new ByteArrayInputStream(currentpk);

				try{
					cf = CertificateFactory.getInstance("X509");
				} catch (CertificateException e) {
					cf = null;
				}

				// If the factory or the certificate could not be made, cf or cert stays null; the
				// NullPointerException that follows is caught by the outer handler, which returns
				// false.
				X509Certificate cert;
				try{
					cert = (X509Certificate)cf.generateCertificate(in);
				} catch (CertificateException e) {
					cert = null;
				}

				PublicKey publicKey = cert.getPublicKey();
				byte[] currentsig=publicKey.getEncoded();
				if (currentsig.length == signerKeyTwo.length 
						&& (Arrays.equals(currentsig, signerKeyTwo) || Arrays.equals(currentsig, signerKeyOne))){

					java.security.Signature sig = null;
					try {
						sig = java.security.Signature.getInstance("SHA1withRSA");
						sig.initVerify(publicKey);
						sig.update(licenseData.getBytes());

						if (sig.verify(SIGNATURE)){
							return true;
						}
					} catch (NoSuchAlgorithmException nae) {
						nae.printStackTrace();
					} catch (InvalidKeyException ike) {
						ike.printStackTrace();
					} catch (SignatureException e) {
						e.printStackTrace();
					}
				}
			}
		}catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Ends every line with a newline whatever its original ending, so the field parsing always
	 * finds one and the signed text is read with newline endings. After a read error it returns
	 * whatever was read so far.
	 */
	private static String readLicenseFile(File licenseFile){
		StringBuffer sb=new StringBuffer();
		BufferedReader bis=null;
		try {
			bis=new BufferedReader(new FileReader(licenseFile));
			String line;
			while ((line=bis.readLine())!=null){
				sb.append(line);
				sb.append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {if (bis!=null) try {bis.close();}catch (IOException e) { e.printStackTrace(); }}
		return sb.toString();
	}
	
	public static String getCustomerEmail(){//Should only invoked if true is returned by isLicensed
		return customerEmail;
	}
	
	public static void installLicense(Activity a,String tmp){
		if (!isLicenseDataValid(a,tmp)){
			Toast.makeText(a, a.getString(R.string.invalidlicensefile),Toast.LENGTH_SHORT).show();
		}else{
			AlertDialog.Builder adb=new AlertDialog.Builder(a);
			adb.setTitle(R.string.installlicense);
			adb.setMessage(R.string.installlicenserestart);
			adb.setPositiveButton(R.string.ok, new LicenseInstallListener(a, tmp));
			adb.setNegativeButton(R.string.cancel, null);
			adb.show();
		}
	}

	public static void uninstallLicense(Context context){
		AlertDialog.Builder adb=new AlertDialog.Builder(context);
		adb.setTitle(R.string.uninstalllicense);
		adb.setMessage(R.string.uninstalllicenserestart);
		adb.setPositiveButton(R.string.ok, new LicenseUninstallListener(context));
		adb.setNegativeButton(R.string.cancel, null);
		adb.show();
	}

}
