package com.tencent.tp.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.tencent.tp.TssSdkRuntime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

/**
 * The class encapsulates functions which can obtain some properties
 * of application package certificate.
 */
public class PackageCertificate {

	/**
	 * Android application context.
	 */
	private Context context;

	/**
	 * Package name.
	 */
	private String packageName;

	/**
	 * X.509 Certificate cache field.
	 */
	private X509Certificate certificate;

	/**
	 * Constructor.
	 *
	 * @param context Android application context.
	 * @param packageName Package name.
	 */
	public PackageCertificate(Context context, String packageName) {
		this.context = context;
		this.packageName = packageName;
	}

	/**
	 * Ensure certificate is loaded.
	 * If certificate has been loaded, return directly, otherwise load it now.
	 *
	 * @throws Exception Any error occurred when loading certificate.
	 */
	private void ensureCertificate() throws Exception {
		// A failed or empty load leaves certificate null, so every later call tries to load again.
		if (certificate != null)
			return;

		loadCertificate();
	}

	/**
	 * Load certificate from application package.
	 * Load result is cached to certificate field.
	 * If no package name was given, the runtime's package name is used.
	 *
	 * @throws Exception Any error occurred when loading certificate.
	 */
	private void loadCertificate() throws Exception {
		// The runtime's package name is stored in the field, so later loads reuse it. If it is
		// also null, nothing is loaded.
		if(packageName == null) {
			packageName = TssSdkRuntime.getPackageName();
		
			if(packageName == null)
				return;
		}
		PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		
		if(packageInfo == null) 
			return;
		
		Signature[] signatures =  packageInfo.signatures;
		if(signatures == null)
			return;
		
		// Only the first signer's certificate is used. An empty signature array leaves certificate
		// null.
		if (signatures.length > 0) {
			byte[] bytestr = signatures[0].toByteArray();
			InputStream input = new ByteArrayInputStream(bytestr);
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			certificate = (X509Certificate)certificateFactory.generateCertificate(input);
		}
	}

	/**
	 * Get public key's modulus for package certificate.
	 */
	public String getPublicKeyModulus() {
		// RSA keys give the modulus and DSA keys give the prime P, both as decimal strings. Any
		// other algorithm, and any failure during load or extraction, gives null.
		String keymod = null;
		try {
			ensureCertificate();
			if (certificate == null) 
				return keymod;
			PublicKey publicKey = certificate.getPublicKey();
			String algType = publicKey.getAlgorithm();
			if (algType != null && algType.indexOf("RSA") != -1) {
				keymod = ((RSAPublicKey)publicKey).getModulus().toString();
			} else if (algType != null && algType.indexOf("DSA") != -1 ) {
				DSAPublicKey dsaPublicKey = (DSAPublicKey) publicKey;
				DSAParams dsaParams = dsaPublicKey.getParams();
				keymod = dsaParams.getP().toString();
			}
		} catch (Throwable e) { }
		return keymod;
	}

	/**
	 * Get package certificate's issuer info.
	 */
	public String getIssuerDN() {
		// Null when the certificate cannot be loaded.
		String dn = null;
		try {
			ensureCertificate();
			if (certificate != null)
				dn = certificate.getIssuerDN().toString();
		} catch (Throwable e) { }

		return dn;
	}

	/**
	 * Get package certificate's subject info.
	 */
	public String getSubjectDN() {
		String dn = null;
		try {
			ensureCertificate();
			if (certificate != null)
				dn = certificate.getSubjectDN().toString();
		} catch (Throwable e) { }

		return dn;
	}
}
