// The start: builds nothing itself; run by the README's start command. It launches the app under
// Robolectric from its launcher activity with the stand-in cloud up, plays the host's part (swipes
// the first-run guide, hands the login page's redirect to the app's WebViewClient) and lets the app
// go on by itself to the main screen, printing and saving each screen it passes.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.nordatra.baiducam.ContentActivity;
import com.nordatra.baiducam.MainActivity;
import com.nordatra.baiducam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Cloud cloud = Cloud.start();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Host.settle(300);
            Host.show(main, "1-first-run-guide");
            main.finish();

            main = Host.firstStart();
            final WebView webView = (WebView) main.findViewById(R.id.web_view);
            Host.waitFor("the login page", () -> shadowOf(webView).getLastLoadedUrl() != null, 10000);
            Host.showLoginPage(webView);
            Host.waitFor("the login page to show", () -> webView.getVisibility() == View.VISIBLE, 10000);
            Host.show(main, "2-login-page");

            Host.signIn(webView);
            final MainActivity started = main;
            Host.waitFor("the main screen", () -> started.isFinishing(), 20000);
            final ContentActivity content = Host.follow(main, ContentActivity.class).get();
            final RecyclerView list = (RecyclerView) content.findViewById(R.id.recycler_view);
            Host.waitFor("My cams", () -> list.getAdapter().getItemCount() == 2, 20000);
            Host.settle(1000);
            Host.show(content, "3-my-cams");
        } finally {
            cloud.stop();
        }
    }
}
