/*
 * Scans a QR code from the camera and passes its text to a caller once. Preview frames from
 * QrCamera go through QrCameraPreview to QrScannerScreen's onFrame handler, which decodes them
 * with zxing on Dispatchers.Default. Two atomic flags shape the flow: one lets only one decode run
 * at a time, and the other lets only one result through. QrCameraPreview asks for camera
 * permission and opens the camera only after it is granted. The preview starts only when QrCamera
 * has both an open camera and a created surface, whichever comes second. Deprecation warnings are
 * suppressed because the android.hardware.Camera API is used.
 */
@file:Suppress("DEPRECATION")

package com.norneren.chat.ui

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.norneren.chat.ui.theme.emerald
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The text of the QR code in [frame], or null when none is found. */
fun decodeQr(frame: LuminanceSource): String? = runCatching {
    // The hints limit decoding to QR codes and trade speed for accuracy. Any zxing exception, such
    // as no code found or a checksum error, becomes null through runCatching.
    QRCodeReader().decode(
        BinaryBitmap(HybridBinarizer(frame)),
        mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)),
    ).text
}.getOrNull()

/**
 * Full-screen QR scanner: [camera] shows the preview and hands every frame to the scanner, which
 * decodes it off the main thread (one frame at a time, frames arriving meanwhile are dropped); the
 * first decoded text goes to [onResult], once.
 */
@Composable
fun QrScannerScreen(
    title: String,
    onResult: (String) -> Unit,
    onClose: () -> Unit,
    camera: @Composable (onFrame: (LuminanceSource) -> Unit) -> Unit = { QrCameraPreview(it) },
) {
    val scope = rememberCoroutineScope()
    // Through rememberUpdatedState, a decode started before recomposition still calls the latest
    // onResult.
    val result by rememberUpdatedState(onResult)
    // busy is true while a decode runs. done becomes true after the first successful decode.
    val busy = remember { AtomicBoolean(false) }
    val done = remember { AtomicBoolean(false) }
    val onFrame: (LuminanceSource) -> Unit = { frame ->
        if (!done.get() && busy.compareAndSet(false, true)) {
            scope.launch {
                val text = withContext(Dispatchers.Default) { decodeQr(frame) }
                // Cleared before the result check, so a frame with no QR code frees the decoder
                // for the next frame.
                busy.set(false)
                // Even if two decodes finish close together, the second compareAndSet fails, so
                // onResult runs at most once.
                if (text != null && done.compareAndSet(false, true)) result(text)
            }
        }
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        camera(onFrame)
        // Viewfinder frame over the preview.
        Box(Modifier.align(Alignment.Center).size(250.dp).border(3.dp, emerald, RoundedCornerShape(20.dp)))
        Row(Modifier.align(Alignment.TopStart).padding(top = 36.dp, start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White) }
            Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(
            "Point the camera at a QR code",
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 56.dp),
            color = Color.White, fontSize = 14.sp,
        )
    }
}

/** Camera preview through the platform camera; asks for the camera permission first. */
@Composable
private fun QrCameraPreview(onFrame: (LuminanceSource) -> Unit) {
    val ctx = LocalContext.current
    // Starts from the current permission check, so the request dialog is skipped when access was
    // already given.
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Asks only when permission is missing, once each time this preview enters composition.
    LaunchedEffect(Unit) { if (!granted) permission.launch(Manifest.permission.CAMERA) }
    val frames by rememberUpdatedState(onFrame)
    // Created once. It forwards through frames, so it always calls the newest onFrame.
    val qrCamera = remember { QrCamera { frames(it) } }
    // Starts as true so the error text does not flash before the first open attempt.
    var opened by remember { mutableStateOf(true) }
    // Keyed on granted: when permission arrives later, the effect reruns and opens the camera.
    // onDispose releases it when the screen leaves or the permission changes.
    DisposableEffect(granted) {
        if (granted) opened = qrCamera.open()
        onDispose { qrCamera.release() }
    }
    if (granted && opened) {
        // The surface's callback starts the preview once the surface exists.
        AndroidView(factory = { SurfaceView(it).apply { holder.addCallback(qrCamera) } }, modifier = Modifier.fillMaxSize())
    } else {
        Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center) {
            Text(
                if (granted) "Could not open the camera" else "Allow camera access to scan QR codes",
                color = Color.White, textAlign = TextAlign.Center, modifier = Modifier.align(Alignment.CenterHorizontally),
            )
        }
    }
}

/** The legacy camera: preview on the surface it is given, every preview frame (NV21) to [onFrame]. */
private class QrCamera(private val onFrame: (LuminanceSource) -> Unit) : SurfaceHolder.Callback {
    private var camera: Camera? = null
    private var holder: SurfaceHolder? = null

    fun open(): Boolean {
        release()
        // Camera.open() returns null on devices without a back-facing camera, so camera 0 is tried
        // next. An exception from either call makes open return false.
        val cam = runCatching { Camera.open() ?: Camera.open(0) }.getOrNull() ?: return false
        camera = cam
        // Orientation and focus settings are best effort; a failure there does not stop scanning.
        runCatching {
            cam.setDisplayOrientation(90)
            val p = cam.parameters
            if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE in p.supportedFocusModes.orEmpty()) {
                p.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                cam.parameters = p
            }
        }
        // Read after the focus change, and captured by the frame callback below.
        val size = cam.parameters.previewSize
        // The Y plane of an NV21 frame is the luminance zxing reads.
        cam.setPreviewCallback { data, _ ->
            onFrame(PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))
        }
        // Does nothing until a surface exists; surfaceCreated then starts the preview.
        start()
        return true
    }

    private fun start() {
        // Both the camera and the surface holder are required, since open and surfaceCreated can
        // happen in either order.
        val cam = camera ?: return
        val h = holder ?: return
        runCatching { cam.setPreviewDisplay(h); cam.startPreview() }
    }

    fun release() {
        camera?.run {
            // The callback is removed first, so no frame reaches onFrame while the camera is
            // shutting down.
            setPreviewCallback(null)
            runCatching { stopPreview() }
            release()
        }
        camera = null
    }

    /**
     * Restarts the preview after the surface is recreated, while the camera stays open.
     */
    override fun surfaceCreated(h: SurfaceHolder) { holder = h; start() }
    override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) {}
    /**
     * Only the preview stops here. The camera is released in onDispose.
     */
    override fun surfaceDestroyed(h: SurfaceHolder) { holder = null; runCatching { camera?.stopPreview() } }
}
