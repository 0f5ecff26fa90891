/*
 * Shows a full-screen rear-camera preview under a touch overlay, and turns a typed reference
 * height and the overlay's pixel gap into a distance when 测量 is pressed. Opening the camera
 * depends on two flags: permissionGranted is set from onCreate or the permission result, and
 * surfaceReady from the SurfaceHolder callbacks. openCameraIfPossible runs only when both are true
 * and no camera is held, and it records the horizontal view angle. measure combines that angle
 * with the overlay height and gap. onPause and surfaceDestroyed release the camera so that
 * onResume or a new surface can open it again.
 */
package com.dorvitra.app.ui.tools.ar;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dorvitra.app.R;
import com.dorvitra.app.ui.base.BaseActivity;
import com.dorvitra.app.ui.tools.widget.ArOverlayView;

import java.util.List;
import java.util.Locale;

/**
 * AR 测距
 *
 * 原理（相机小孔成像 + 参照物）：
 *   物距 = 参照物实际高度 × 焦距(像素) / 参照物在屏幕上的成像高度(像素)
 *
 * 实现说明：
 *  1) Native Camera + SurfaceView 预览全屏作底层；
 *  2) 触控 Canvas 叠加层在预览之上，绘制参照线 + 像素测量线；
 *  3) 焦距由相机 horizontalViewAngle 换算像素焦距：
 *       focalPx = (屏幕高 / 2) / tan(hViewAngle / 2)
 *  4) 屏幕只显示"像素距离"，点"测量"才由 参照物×焦距÷像素 算出距离。
 */
public class ArMeasureActivity extends BaseActivity {

    /**
     * Request code matched in onRequestPermissionsResult to tell this camera request apart from
     * any other result.
     */
    private static final int REQUEST_CAMERA = 2001;

    private SurfaceView surfaceView;
    private ArOverlayView overlay;
    private EditText etRef;
    private TextView tvDistance;

    private Camera camera;
    /**
     * Set true by surfaceCreated and surfaceChanged and false by surfaceDestroyed; the camera is
     * never opened while it is false.
     */
    private boolean surfaceReady = false;
    private boolean permissionGranted = false;
    /**
     * Stays 0 until a camera has opened, and measure refuses any non-positive value.
     */
    private float horizontalViewAngle = 0f;   // 度

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ar);
        setupTopBar(R.string.tool_ar_measure);

        surfaceView = findViewById(R.id.surface_view);
        overlay = findViewById(R.id.overlay);
        etRef = findViewById(R.id.et_ref);
        tvDistance = findViewById(R.id.tv_distance);

        // Below API 23 the permission is granted at install, so the flag is set directly without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else {
            permissionGranted = true;
        }

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true; openCameraIfPossible();
            }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                surfaceReady = true; openCameraIfPossible();
            }
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false; releaseCamera();
            }
        });

        findViewById(R.id.btn_measure).setOnClickListener(v -> measure());
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(req, perms, grants);
        if (req == REQUEST_CAMERA) {
            // An empty grants array, as from an interrupted request, counts as a denial.
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
                openCameraIfPossible();
            } else {
                Toast.makeText(this, R.string.tool_need_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void openCameraIfPossible() {
        // Callers are the surface callbacks, the permission result and onResume, so whichever
        // arrives last opens the camera. The null check stops surfaceChanged from opening it a
        // second time.
        if (!permissionGranted || !surfaceReady || camera != null) return;
        try {
            camera = Camera.open();
            Camera.Parameters p = camera.getParameters();
            List<String> modes = p.getSupportedFocusModes();
            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                // Parameters are written back only when continuous-picture focus is supported; the
                // view angle below is read from the same object either way.
                camera.setParameters(p);
            }
            // 取水平视野角用于基线计算（像素焦距）
            horizontalViewAngle = p.getHorizontalViewAngle();
            // 竖屏铺满：顺时针 90° 旋转预览
            camera.setDisplayOrientation(90);
            // The preview display must be attached before startPreview, or no frames reach the
            // SurfaceView.
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            // A failure at any step releases whatever was opened and leaves camera null, so
            // measure shows the permission toast and a later callback or onResume can retry.
            releaseCamera();
            // 无后置相机/打开失败 — 静默置空，避免应用崩溃
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            try { camera.stopPreview(); } catch (Exception ignore) {}
            try { camera.release(); } catch (Exception ignore) {}
            camera = null;
        }
    }

    /** 点「测量」：由参照物实际高度 × 焦距(像素) ÷ 像素距离 算出距离 */
    private void measure() {
        double refHeight = parse(etRef.getText().toString());
        if (refHeight <= 0) { Toast.makeText(this, R.string.ar_invalid_input, Toast.LENGTH_SHORT).show(); return; }
        // A null camera also covers a failed open, and that case reuses the permission message.
        if (camera == null || horizontalViewAngle <= 0) {
            Toast.makeText(this, R.string.tool_need_permission, Toast.LENGTH_SHORT).show(); return;
        }

        float h = overlay.getHeight();                       // 视图（屏幕）像素高度
        float gap = overlay.getGapPixels();
        // The height is 0 before layout, and a gap of 0 would divide by zero, so both are
        // rejected.
        if (h <= 0 || gap <= 0) { Toast.makeText(this, R.string.ar_invalid_input, Toast.LENGTH_SHORT).show(); return; }

        // 水平视野角 → 像素焦距
        double fov = Math.toRadians(horizontalViewAngle / 2f);
        // Example: overlay height 2000 px and view angle 60° give tan(30°) ≈ 0.577 and focalPx ≈
        // 1732; with reference 1.7 and gap 500 px the distance is 1732 × 1.7 / 500 ≈ 5.89, in the
        // unit of the reference height.
        double focalPx = (h / 2f) / (float) Math.tan(fov);
        // 距离 = 焦距(像素) × 参照物实际高度 ÷ 成像中像素长度（小孔成像 + 参照物等效）
        double distance = (focalPx * refHeight) / gap;

        // Locale.CHINA keeps '.' as the decimal separator, and the distance is shown with two
        // decimals.
        tvDistance.setText(String.format(Locale.CHINA, "%.2f", distance));
    }

    /**
     * Empty or non-numeric text gives 0, which measure rejects through its <= 0 check.
     */
    private double parse(String s) {
        if (TextUtils.isEmpty(s)) return 0;
        try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Releasing the camera here sets the field to null, so onResume can open it again while the
     * surface survives.
     */
    @Override protected void onPause() { super.onPause(); releaseCamera(); }

    /**
     * Opens nothing unless the surface is still ready; otherwise the surface callbacks open the
     * camera once it exists.
     */
    @Override protected void onResume() { super.onResume(); openCameraIfPossible(); }
}
