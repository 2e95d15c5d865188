package com.galtetro.mkeds;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    // 카메라가 사진을 저장할 빈 jpg 파일을 공용 Pictures 폴더에 생성, 실패하면 null
    public static File createPhotoFile() {
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        try {
            storageDir.mkdirs();
            return File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", storageDir);
        } catch (IOException e) {
            return null;
        }
    }

    // file: Uri(uCrop 결과)가 가리키는 파일
    public static File uriToFile(Context context, Uri uri) {
        return new File(uri.getPath());
    }

    // 파일 내용을 한 줄의 Base64 문자열로 변환, 읽지 못하면 null
    public static String fileToString(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int nRead;
            while ((nRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, nRead);
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            return null;
        }
    }
}
