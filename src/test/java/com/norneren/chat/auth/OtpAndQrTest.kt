/*
 * Tests the SMS code parser, the SMS Retriever broadcast path, and the QR helpers. frame renders
 * text as a QR bitmap and wraps its pixels as a ZXing luminance source. That source is used for a
 * direct decodeQr round trip and to feed QrScannerScreen through its camera parameter, which hands
 * the test the screen's frame callback. The scanner test sends frames until a result arrives, then
 * sends a different code to show that only the first text is passed on.
 */
package com.norneren.chat.auth

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.zxing.LuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.norneren.chat.effectsOnMainThread
import com.norneren.chat.ui.QrScannerScreen
import com.norneren.chat.ui.decodeQr
import com.norneren.chat.ui.qrBitmap
import com.norneren.chat.util.SmsOtpRetriever
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The SMS code rules and auto-fill (M9), and QR codes: encode, decode, and the scanner handing a frame's text on (C4, C5, D19). */
@RunWith(RobolectricTestRunner::class)
class OtpAndQrTest {
    @get:Rule val compose = createComposeRule().effectsOnMainThread()

    /**
     * Renders the text as a 300-px QR bitmap and copies its ARGB pixels into an
     * RGBLuminanceSource, the input type the scanner's frame callback takes.
     */
    private fun frame(text: String): LuminanceSource {
        val b = qrBitmap(text, 300)
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        return RGBLuminanceSource(b.width, b.height, px)
    }

    @Test
    fun extractOtpPrefersTheCodeAfterTheKeyword() {
        // The expected values show the rules. A code after the OTP keyword beats an earlier
        // amount, and a code before the keyword is still found. With no keyword the last number
        // wins, a five-digit run yields its first four digits, and text without digits gives null.
        assertEquals("7731", SmsOtpRetriever.extractOtp("Amount 2500 paid. Your OTP is 7731"))
        assertEquals("3113", SmsOtpRetriever.extractOtp("3113 is your OTP for NorneRen"))
        assertEquals("9012", SmsOtpRetriever.extractOtp("Ref 5678, use 9012"))
        assertEquals("1234", SmsOtpRetriever.extractOtp("12345"))
        assertNull(SmsOtpRetriever.extractOtp("No digits here"))
    }

    @Test
    fun smsBroadcastFillsTheCode() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        var code: String? = null
        // The consent callback is left empty; only the path that hands a parsed code to onOtp is
        // under test.
        val retriever = SmsOtpRetriever(ctx, onConsentIntent = {}, onOtp = { code = it })
        retriever.start()
        // The broadcast carries a SUCCESS status and the message text, the two extras that the SMS
        // Retriever API puts on SMS_RETRIEVED_ACTION.
        ctx.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(Bundle().apply {
            putParcelable(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            putString(SmsRetriever.EXTRA_SMS_MESSAGE, "Amount 2500 paid. Your OTP is 7731")
        }), SmsRetriever.SEND_PERMISSION) // as Play services sends it (Robolectric matches the receiver's permission)
        // Idling the main looper delivers the broadcast to the registered receiver before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("7731", code)
        retriever.stop()
    }

    @Test
    fun qrRoundTripAndScannerHandsOnTheFirstText() {
        // decodeQr must read back exactly the text that qrBitmap encoded.
        assertEquals("TRINGCHAT:u-42", decodeQr(frame("TRINGCHAT:u-42")))
        val results = mutableListOf<String>()
        var onFrame: ((LuminanceSource) -> Unit)? = null
        // The camera lambda captures the screen's frame callback, so the test can push frames in
        // place of a real camera.
        compose.setContent { QrScannerScreen("Scan QR", onResult = { results += it }, onClose = {}, camera = { onFrame = it }) }
        // A 300×300 frame whose pixels are all -1, opaque white, so it holds no code.
        val blank = RGBLuminanceSource(300, 300, IntArray(300 * 300) { -1 })
        val link = frame("https://chat.example/link/AB12CD")
        // Frames keep coming, as from the camera (one while the last is decoded is dropped); one without a code gives nothing.
        var frames = 0
        // Frames alternate on each poll: calls 0, 2, 4… send the blank frame and 1, 3, 5… the
        // link, until a result is reported or 15 s pass. Idling the looper on each poll lets the
        // scanner's posted result arrive.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); onFrame!!(if (frames++ % 2 == 0) blank else link); results.isNotEmpty() }
        val other = frame("TRINGCHAT:other")
        // Five more frames with another code, each followed by a pause and an idle, must add
        // nothing, so the list still holds only the first link.
        repeat(5) { onFrame!!(other); Thread.sleep(50); compose.waitForIdle() }
        assertEquals(listOf("https://chat.example/link/AB12CD"), results)
    }
}
