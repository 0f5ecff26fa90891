/*
 * Runs the currency, public IP, network check and speed test screens against a local stub server
 * started before and stopped after each test. Each screen works on a background thread and posts
 * results to the main looper, so tests click a button and then poll with waitFor before reading
 * text views. Several tests stop the stub or mark a host down to drive the fallback and error
 * paths.
 */
package com.dorvitra.app.ui.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvitra.app.R;
import com.dorvitra.app.ui.tools.exchange.CurrencyExchangeActivity;
import com.dorvitra.app.ui.tools.netcheck.NetworkCheckActivity;
import com.dorvitra.app.ui.tools.publicip.PublicIpActivity;
import com.dorvitra.app.ui.tools.speedtest.SpeedTestActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/** The network tools end to end against stubs/StubServer, which stubs/hosts puts at 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetworkToolsTest {

    @Before
    public void startStub() throws Exception {
        StubServer.start();
    }

    @After
    public void stopStub() {
        StubServer.stop();
    }

    /** Runs the main looper until the screen's worker thread has handed its result back. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 30 seconds and idles the main looper before each check, so posted
        // results are applied.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep lets the worker thread make progress between idles instead of
            // spinning.
            Thread.sleep(20);
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void waitEnabled(Activity a, int buttonId) throws InterruptedException {
        // The tests treat a re-enabled button as the end of a screen's background run.
        waitFor(() -> a.findViewById(buttonId).isEnabled());
    }

    // ---------- currency exchange ----------

    @Test
    public void exchangeConvertsSwapsAndRejectsEmptyAmount() throws Exception {
        CurrencyExchangeActivity a = Robolectric.setupActivity(CurrencyExchangeActivity.class);
        // Rates load when the screen starts, and an empty state text means they loaded.
        waitEnabled(a, R.id.btn_convert);
        assertEquals("", text(a, R.id.tv_state));

        // With no amount entered, the convert click only shows a toast.
        a.findViewById(R.id.btn_convert).performClick();
        assertEquals(a.getString(R.string.exchange_input_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.et_amount)).setText("710");
        // 710 CNY divided by 7.1 gives 100.00 USD.
        a.findViewById(R.id.btn_convert).performClick();
        // stubs/rates.tsv: 7.1 CNY to the dollar.
        assertEquals(a.getString(R.string.exchange_result_format, "710.00", "CNY", "100.00", "USD"),
                text(a, R.id.tv_result));
        // The primary source's update time is shown ending in GMT.
        assertTrue(text(a, R.id.tv_update).endsWith("GMT"));

        a.findViewById(R.id.btn_swap).performClick();
        // After the swap, the same 710 is read as USD: 710 times 7.1 is 5041, shown with a
        // grouping separator as 5,041.00.
        assertEquals(a.getString(R.string.exchange_result_format, "710.00", "USD", "5,041.00", "CNY"),
                text(a, R.id.tv_result));
    }

    @Test
    public void exchangeFallsBackWhenThePrimarySourceFails() throws Exception {
        // With both rate hosts down, the first load fails and the screen shows the error state.
        StubServer.setDown("open.er-api.com", true);
        StubServer.setDown("api.exchangerate-api.com", true);
        CurrencyExchangeActivity a = Robolectric.setupActivity(CurrencyExchangeActivity.class);
        waitEnabled(a, R.id.btn_convert);
        assertEquals(a.getString(R.string.exchange_error), text(a, R.id.tv_state));

        // Converting without rates loads them again and converts once they arrive.
        StubServer.setDown("api.exchangerate-api.com", false);
        ((EditText) a.findViewById(R.id.et_amount)).setText("710");
        // Converting with no rates triggers a reload from the restored host and converts once it
        // arrives, so waitFor watches for the result card to become visible.
        a.findViewById(R.id.btn_convert).performClick();
        waitFor(() -> a.findViewById(R.id.card_result).getVisibility() == View.VISIBLE);
        // The same 7.1 rate applies, so 710 CNY still gives 100.00 USD.
        assertEquals(a.getString(R.string.exchange_result_format, "710.00", "CNY", "100.00", "USD"),
                text(a, R.id.tv_result));
        // The fallback gives only a date.
        assertTrue(text(a, R.id.tv_update).matches("\\d{4}-\\d{2}-\\d{2}"));
    }

    @Test
    public void parseRatesRejectsBodiesWithoutPositiveRates() throws Exception {
        CurrencyExchangeActivity a = Robolectric.setupActivity(CurrencyExchangeActivity.class);
        waitEnabled(a, R.id.btn_convert);
        String[] rejected = {null, "", "not json", "{}", "{\"rates\":{}}",
                "{\"rates\":{\"USD\":0,\"EUR\":-1,\"JPY\":\"x\"}}"};
        for (String body : rejected) {
            // parseRates is reached by reflection, so renaming it or changing its parameter breaks
            // this test.
            assertNull(body, ReflectionHelpers.callInstanceMethod(a, "parseRates",
                    ClassParameter.from(String.class, body)));
        }
        Map<String, Double> rates = ReflectionHelpers.callInstanceMethod(a, "parseRates",
                ClassParameter.from(String.class, "{\"rates\":{\"USD\":0.14,\"EUR\":0}}"));
        // USD is kept, EUR at 0 is dropped, and CNY is added at 1.0, giving two entries.
        assertEquals(2, rates.size());
        assertEquals(0.14, rates.get("USD"), 0);
        assertEquals(1.0, rates.get("CNY"), 0);
    }

    // ---------- public IP ----------

    @Test
    public void publicIpShowsTheLookupAndCopiesTheAddress() throws Exception {
        PublicIpActivity a = Robolectric.setupActivity(PublicIpActivity.class);
        waitEnabled(a, R.id.btn_refresh);
        // The stub answers with the loopback address, and its range table maps that address to
        // fixed location, ISP, time zone and coordinate values.
        assertEquals("127.0.0.1", text(a, R.id.tv_ip));
        // stubs/ip-ranges.tsv holds the loopback range.
        assertEquals("本机 回环网络 测试", text(a, R.id.tv_location));
        assertEquals("本地回环", text(a, R.id.tv_isp));
        assertEquals("Asia/Shanghai", text(a, R.id.tv_timezone));
        assertEquals("31.2304, 121.4737", text(a, R.id.tv_coord));

        // Clicking the address copies it to the clipboard and confirms with a toast.
        a.findViewById(R.id.tv_ip).performClick();
        ClipboardManager clipboard = a.getSystemService(ClipboardManager.class);
        assertEquals("127.0.0.1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.ip_copy_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void publicIpFallsBackToIpifyThenReportsFailure() throws Exception {
        // With the detail lookup host down, the address still comes from the fallback, but
        // location and coordinates show ip_unknown.
        StubServer.setDown("ip-api.com", true);
        PublicIpActivity a = Robolectric.setupActivity(PublicIpActivity.class);
        waitEnabled(a, R.id.btn_refresh);
        assertEquals("127.0.0.1", text(a, R.id.tv_ip));
        assertEquals(a.getString(R.string.ip_unknown), text(a, R.id.tv_location));
        assertEquals(a.getString(R.string.ip_unknown), text(a, R.id.tv_coord));

        // With both sources down, a refresh shows the error state and resets the address to "--".
        StubServer.setDown("api.ipify.org", true);
        a.findViewById(R.id.btn_refresh).performClick();
        waitEnabled(a, R.id.btn_refresh);
        assertEquals(a.getString(R.string.ip_state_error), text(a, R.id.tv_state));
        assertEquals("--", text(a, R.id.tv_ip));
    }

    // ---------- network check ----------

    private static void runCheck(NetworkCheckActivity a) throws InterruptedException {
        // Waiting for the button again lets a test call runCheck twice on the same activity.
        a.findViewById(R.id.btn_check).performClick();
        waitEnabled(a, R.id.btn_check);
    }

    private static String detail(Activity a, int row) {
        LinearLayout rows = a.findViewById(R.id.container_checks);
        // Rows are read by child position in container_checks, so reordering the checks changes
        // which row each assertion reads.
        return ((TextView) rows.getChildAt(row).findViewById(R.id.tv_check_detail)).getText().toString();
    }

    @Test
    public void networkCheckScoresAllPassingProbesAt100() throws Exception {
        NetworkCheckActivity a = Robolectric.setupActivity(NetworkCheckActivity.class);
        runCheck(a);
        // Every probe passes against the stub, giving the full 100 and the excellent level.
        assertEquals("100", text(a, R.id.tv_score));
        assertEquals(a.getString(R.string.netcheck_level_excellent), text(a, R.id.tv_score_level));
        assertEquals(a.getString(R.string.netcheck_detail_ok), detail(a, 2));
        // The DNS row reports the loopback address the name resolved to.
        assertEquals(a.getString(R.string.netcheck_detail_dns, "127.0.0.1"), detail(a, 4));
    }

    @Test
    public void networkCheckScoreBands() throws Exception {
        NetworkCheckActivity a = Robolectric.setupActivity(NetworkCheckActivity.class);
        // Servers gone: no internet (-25), no latency (-20), no stability (-15); DNS still resolves.
        StubServer.stop();
        runCheck(a);
        // 100 − 25 − 20 − 15 leaves 40, which falls in the poor band.
        assertEquals("40", text(a, R.id.tv_score));
        assertEquals(a.getString(R.string.netcheck_level_poor), text(a, R.id.tv_score_level));
        assertEquals(a.getString(R.string.netcheck_detail_unreachable), detail(a, 3));

        // No network at all: every check fails.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network every check fails, leaving a score of 5 and an unknown network
        // type.
        runCheck(a);
        assertEquals("5", text(a, R.id.tv_score));
        assertEquals(a.getString(R.string.netcheck_type_unknown), detail(a, 1));
    }

    // ---------- speed test ----------

    @Test
    public void speedTestShowsLatencyAndSpeedAndErrorWithoutServer() throws Exception {
        SpeedTestActivity a = Robolectric.setupActivity(SpeedTestActivity.class);
        a.findViewById(R.id.btn_start).performClick();
        waitEnabled(a, R.id.btn_start);
        // Latency must be a whole number, and speed must have one decimal place and be above zero.
        assertTrue(text(a, R.id.tv_latency).matches("\\d+"));
        assertTrue(text(a, R.id.tv_speed).matches("\\d+\\.\\d"));
        assertTrue(Double.parseDouble(text(a, R.id.tv_speed)) > 0);
        // An empty state text means the run finished without error.
        assertEquals("", text(a, R.id.tv_state));

        // Stopping the stub makes the second run fail, which shows speed_error and "--" for speed.
        StubServer.stop();
        a.findViewById(R.id.btn_start).performClick();
        waitEnabled(a, R.id.btn_start);
        assertEquals(a.getString(R.string.speed_error), text(a, R.id.tv_state));
        assertEquals("--", text(a, R.id.tv_speed));
    }
}
