/*
 * Shows the channel's splash screen on a white background. When the splash ends, it logs details
 * of the app's signing certificate, then starts KingLandsPluginActivity and finishes itself so it
 * does not stay on the back stack.
 */
package syrenix.studio.game.sdk;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.util.Log;

import com.quicksdk.QuickSdkSplashActivity;
import com.ransi.sgsj.KingLandsPluginActivity;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SplashActivity extends QuickSdkSplashActivity {

    private static final String TAG = "SplashActivity";

    @Override
    public void onSplashStop() {
        Log.e(TAG, "===============>to SyrenixGamePluginActivity");
        getSingInfo();

        Intent intent = new Intent(this, KingLandsPluginActivity.class);

        startActivity(intent);
        finish();
    }

    @Override
    public int getBackgroundColor() {
        return Color.WHITE;
    }

    public void getSingInfo() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signing signature is read. Any lookup failure is printed, and the
            // launch still goes ahead.
            Signature sig = info.signatures[0];
            byte[] signatureBytes = sig.toByteArray();

            parseSignature(signatureBytes);//获取详细信息
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void parseSignature(byte[] signature) {

        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            // The signature bytes are parsed as an X.509 certificate. Its algorithm, public key,
            // serial number and subject are logged at verbose level under the tag aaa.
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signature));

            String pubKey = cert.getPublicKey().toString();
            String signNumber = cert.getSerialNumber().toString();
            Log.v("aaa", "signName:" + cert.getSigAlgName());
            Log.v("aaa", "pubKey:" + pubKey);
            Log.v("aaa", "signNumber:" + signNumber);
            Log.v("aaa", "subjectDN:" + cert.getSubjectDN().toString());
        } catch (CertificateException e) {
            e.printStackTrace();
        }
    }

}
