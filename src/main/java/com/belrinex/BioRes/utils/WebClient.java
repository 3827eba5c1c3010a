/*
 * Lets a WebView load pages despite a TLS certificate error, but only for two known domains and
 * only when the server's certificate equals the one bundled for that domain. Every other case,
 * including unknown domains, a mismatch or a parsing failure, falls back to the default
 * WebViewClient handling. toX509 turns the error's SslCertificate into an X509Certificate for that
 * comparison, using a different method on older API levels.
 */
package com.belrinex.BioRes.utils;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrinex.BioRes.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class WebClient extends WebViewClient
{
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError sslError)
    {
        boolean set=true;
        // The domain of the current URL selects which bundled certificate resource is compared.
        final String domain = NetworkUtility.extractDomain(view.getUrl());
        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            DebugUtility.log("loading cert for "+domain);
            int id=0;
            switch(domain)
            {
                case "api.main-service.example":      id= R.raw.biores;break;
                case "api.partner-site.example":    id=R.raw.klee;break;
                // Unknown domains clear the flag and skip the comparison entirely.
                default:set=false;
            }
            if(set) {
                InputStream caInput = view.getContext().getResources().openRawResource(id);
                X509Certificate myX509 = (X509Certificate) cf.generateCertificate(caInput);

                try {
                    caInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    DebugUtility.logException(e);
                }

                // X509Certificate.equals compares the encoded certificates, so the page proceeds
                // only on an exact match.
                X509Certificate remoteX509 = toX509(sslError.getCertificate(), cf);
                // Both string forms are used only to log a mismatch.
                String remoteCert = sslError.getCertificate().toString();
                String myCert = new SslCertificate(myX509).toString();
                if (remoteX509 != null && remoteX509.equals(myX509))
                    sslErrorHandler.proceed();
                else {
                    DebugUtility.logError("cert mismatch remote", remoteCert);
                    DebugUtility.logError("cert mismatch local", myCert);
                    super.onReceivedSslError(view, sslErrorHandler, sslError);
                }
            }
            else
            {
                super.onReceivedSslError(view,sslErrorHandler,sslError);
            }
        } catch (CertificateException e) {
            e.printStackTrace();
            DebugUtility.logException(e);
            super.onReceivedSslError(view,sslErrorHandler,sslError);
        }
    }

    private static X509Certificate toX509(SslCertificate cert, CertificateFactory cf) throws CertificateException
    {
        if (cert == null)
            return null;
        // From API 29 the certificate is available directly. Older versions read its DER bytes
        // from the saved state bundle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return cert.getX509Certificate();
        byte[] der = SslCertificate.saveState(cert).getByteArray("x509-certificate");
        // Missing bytes give null, which the caller treats as a mismatch.
        if (der == null)
            return null;
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
    }
}
