package com.tencent.tp.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.util.Base64;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;

@RunWith(RobolectricTestRunner.class)
public class PackageCertificateTest {
    // self-signed X.509, RSA 1024, "CN=Signer, O=Compass"
    private static final String CERT = "MIIB5jCCAU+gAwIBAgIIC378F6gAEFkwDQYJKoZIhvcNAQELBQAwIzEQMA4GA1UEChMHQ29tcGFzczEPMA0GA1UEAxMGU2lnbmVy"
            + "MCAXDTI2MTIxMDIzNTAxOVoYDzIxMjYxMTE2MjM1MDE5WjAjMRAwDgYDVQQKEwdDb21wYXNzMQ8wDQYDVQQDEwZTaWduZXIwgZ8w"
            + "DQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAJPQCI2Nez24I+eaYAHtuj/uxBpS4K0mQjsZQ9Qd9ojEDo5zoSJdZUwArJUjLtBcm16i"
            + "czXs07Jdb6LKxfzInsmtk5mntKmlpQZI7I6LHr99Cihi0g3rFw6XP/S8L6eSIQVEQ0eAFOjTqO+uhcKhmgFG8VUgjhQdXzaEnaX0"
            + "znc9AgMBAAGjITAfMB0GA1UdDgQWBBSzK+SALRuF0O6rO3P3wWRdNZm7BjANBgkqhkiG9w0BAQsFAAOBgQAPfr3LUqATLWr0++8p"
            + "UPZ7m28T9ZcaSiiZuqovSkePHITFdJrOVsQwMhLIu5WwLynC3zaySfEX/yI+3LJp8jp5OegaKaBOCpugPLMkNerEEsVHOtzNZjQm"
            + "gBNyIfFuiR35RHk5fJkYapQ4ayKZXWQkG2ZXgSqwx5dLc++BqPS64Q==";
    private static final String MODULUS = "93D0088D8D7B3DB823E79A6001EDBA3FEEC41A52E0AD26423B1943D41DF688C4"
            + "0E8E73A1225D654C00AC95232ED05C9B5EA27335ECD3B25D6FA2CAC5FCC89EC9"
            + "AD9399A7B4A9A5A50648EC8E8B1EBF7D0A2862D20DEB170E973FF4BC2FA79221"
            + "054443478014E8D3A8EFAE85C2A19A0146F155208E141D5F36849DA5F4CE773D";

    private static void sign(Context context, String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = new Signature[]{new Signature(Base64.decode(CERT, Base64.DEFAULT))};
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void certificateOfAnInstalledPackage() {
        Context context = RuntimeEnvironment.getApplication();
        sign(context, "com.example.signed");
        PackageCertificate cert = new PackageCertificate(context, "com.example.signed");
        assertEquals(new BigInteger(MODULUS, 16).toString(), cert.getPublicKeyModulus());
        assertEquals("CN=Signer, O=Compass", cert.getIssuerDN());
        assertEquals("CN=Signer, O=Compass", cert.getSubjectDN());
        // a package that is not installed has no certificate
        assertNull(new PackageCertificate(context, "com.example.absent").getIssuerDN());
    }

    @Test
    public void withoutAPackageNameTheRunningAppIsUsed() {
        UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        sign(activity, activity.getPackageName());
        assertEquals("CN=Signer, O=Compass", new PackageCertificate(activity, null).getSubjectDN());
    }

    @Test
    public void fileOperationsInTheAppFolders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String a = FileUtil.getFilesDirPath(context, "data/a.bin");
        assertEquals(new File(context.getFilesDir(), "data/a.bin").getAbsolutePath(), a);
        assertEquals(context.getFilesDir().getAbsolutePath(), FileUtil.getTmpDirectory(context));
        FileUtil.createParentDirs(a);
        try (FileOutputStream out = new FileOutputStream(a)) {
            out.write(new byte[5]);
        }
        assertTrue(FileUtil.hasFileSize(a, 5));
        assertFalse(FileUtil.hasFileSize(a, 4));
        assertEquals(5, FileUtil.getFileSize(a));
        String b = FileUtil.getParentPath(a) + "/b.bin";
        FileUtil.moveFile(a, b);
        assertFalse(FileUtil.fileExists(a));
        assertArrayEquals(new String[]{"b.bin"}, FileUtil.listFileNames(FileUtil.getParentPath(b)));
        assertEquals("b.bin", FileUtil.getFileName(b));
        assertThrows(IOException.class, () -> FileUtil.moveFile(b, FileUtil.getParentPath(b) + "/none/c.bin"));
        assertTrue(FileUtil.fileExists(b));
        FileUtil.deleteFileQuietly(b);
        assertFalse(FileUtil.fileExists(b));
        // without mounted external storage, external paths fall back to the app's files folder
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(a, FileUtil.getExternalFilePath(context, "data/a.bin"));
        assertNull(FileUtil.getExternalStorageDir(context));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/data/a.bin",
                FileUtil.getExternalFilePath(context, "data/a.bin"));
    }
}
