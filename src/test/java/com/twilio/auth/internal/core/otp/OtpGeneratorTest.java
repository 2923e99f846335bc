/*
 * Checks OtpGenerator in three ways. It derives one code from a fixed HMAC seed and counter. It
 * rejects a request for nine digits with error code -2. It produces a series of codes that starts
 * at the counter TimeSync corrects by the server's time. The series test reads the corrected
 * counter before and after generating and retries until both reads agree.
 */
package com.twilio.auth.internal.core.otp;

import android.app.Application;

import com.zendetra.commonandroid.external.TwilioException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(stubs.StubRunner.class)
@Config(application = Application.class)
public class OtpGeneratorTest {
    /**
     * A 20-byte ASCII seed. generateCode takes it as bytes, while generateSeries takes the String.
     */
    private static final String SEED = "12345678901234567890";
    private final OtpGenerator generator = OtpGenerator.getInstance();

    @Test
    public void codeTakesDigitsHexCharsAtTheLastNibbleOffsetModuloAndPads() throws Exception {
        // HMAC-SHA1(seed, "170000001") ends in nibble 5; hex chars 5..11 are 8fb66f9 = 150693625
        assertEquals("0693625", generator.generateCode(SEED.getBytes(), "170000001".getBytes(), 7));
    }

    @Test
    public void nineDigitsAreRejected() throws Exception {
        try {
            generator.generateCode(SEED.getBytes(), "1".getBytes(), 9);
            fail();
        } catch (TwilioException e) {
            assertEquals(-2, e.getCode());
        }
    }

    @Test
    public void seriesRunsFromTheServerCorrectedCounter() throws Exception {
        // Keeps the first 9 decimal digits of the millisecond clock. The test later subtracts this
        // from the corrected time, so the two are compared in the same steps.
        long local = Long.parseLong(Long.toString(System.currentTimeMillis()).substring(0, 9));
        // Reports a server time 100 steps ahead of the device, and the sync returns true.
        assertTrue(TimeSync.syncAndCheck(local + 100));
        long counter;
        List<String> series;
        // Repeats when the counter moves on between reading it and generating, so the series and
        // the counter come from the same step.
        do {
            counter = TimeSync.getCorrectedTime();
            series = generator.generateSeries(SEED, 3, 7);
        } while (counter != TimeSync.getCorrectedTime());

        // The offset is 100, plus at most one step that may have passed since local was read.
        assertTrue(counter - local >= 100 && counter - local <= 101);
        for (int i = 0; i < 3; i++)
            assertEquals(generator.generateCode(SEED.getBytes(), Long.toString(counter + i).getBytes(), 7), series.get(i));
        assertFalse(TimeSync.syncAndCheck(local));
    }
}
