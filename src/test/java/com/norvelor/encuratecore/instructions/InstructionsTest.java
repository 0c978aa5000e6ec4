/*
 * Opens Help and Info from Home the same way the buttons' onClick does. It compares the texts they
 * show with the config's page texts, each passed through Html.fromHtml. It also checks that the
 * Info ticket button sends a view intent with the configured address and logs it once, and that
 * the navbar leads back to Help. The last test sets the model's help page to null through
 * reflection and restores it, so that other tests keep the shared model unchanged.
 */
package com.norvelor.encuratecore.instructions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.home.HomeActivity;
import com.norvelor.encuratecore.models.AppModel;
import com.norvelor.thegroveglenview.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstructionsTest {

    /**
     * Opened afresh before each test, after the screens are launched.
     */
    private HomeActivity home;

    @Before
    public void openHome() throws Exception {
        Screens.launch();
        home = Screens.open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    }

    /** Taps a Home button as its onClick does and opens the screen it starts. */
    private <T extends Activity> T tapHome(int buttonId, Class<T> expected) {
        // handleNav is called directly with the button view. The "new" extra must equal
        // Class.toString, for example "class " followed by the fully qualified HelpActivity name.
        home.handleNav(home.findViewById(buttonId));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertEquals(expected.toString(), next.getStringExtra("new"));
        return Screens.open(next);
    }

    /**
     * Uses the same legacy HTML mode so that tags and entities in the config compare as the plain
     * text the views show.
     */
    private static String text(String html) {
        return android.text.Html.fromHtml(html, android.text.Html.FROM_HTML_MODE_LEGACY).toString();
    }

    @Test
    public void homeOpensHelpAndInfoWithTheConfigsPagesAndTheTicketButtonOpensAndLogsItsUrl() throws Exception {
        AppModel app = AppManager.getApp();

        HelpActivity help = tapHome(R.id.home_help_btn, HelpActivity.class);
        List<String> helpTexts = Screens.texts(help.findViewById(R.id.page_wrap));
        // The text views in page_wrap come in page order: the text above the image, then the text
        // below it.
        assertEquals(text(app.getHelpPage().getTextAbove()), helpTexts.get(0));
        assertEquals(text(app.getHelpPage().getTextBelow()), helpTexts.get(1));
        assertNotNull(((ImageView) help.findViewById(R.id.instructions_img)).getDrawable());
        // Help keeps its footer hidden.
        assertFalse(help.findViewById(R.id.page_footer).isShown());
        Screens.screenshot(help, "help");

        InfoActivity info = tapHome(R.id.home_info_btn, InfoActivity.class);
        List<String> infoTexts = Screens.texts(info.findViewById(R.id.page_wrap));
        assertEquals(text(app.getInfoPage().getTextAbove()), infoTexts.get(0));
        assertEquals(text(app.getInfoPage().getTextBelow()), infoTexts.get(1));
        // On Info, the about text follows as the third text.
        assertEquals(text(app.getAboutText()), infoTexts.get(2));
        assertNotNull(((ImageView) info.findViewById(R.id.instructions_img)).getDrawable());
        Screens.screenshot(info, "info");

        // The log is cleared so that only the ticket click's OpenUrl entry is counted.
        ShadowLog.clear();
        info.findViewById(R.id.instructions_ticket_btn).performClick();
        Intent browse = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // The data must match the config's ticket address exactly.
        assertEquals("https://tickets.example/thegroveglenview", browse.getDataString());
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("ux-OpenUrl");
        assertEquals(1, logged.size());
        assertTrue(logged.get(0).msg.contains("https://tickets.example/thegroveglenview"));

        // the navbar's help button, from the info screen
        info.findViewById(R.id.navbar_help_btn).performClick();
        assertEquals(HelpActivity.class.getName(),
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpOpensWithoutAHelpPage() throws Exception {
        // The field is set through reflection. Its old value is kept so the finally block can put
        // it back on the model that every test shares.
        Field helpPage = AppModel.class.getDeclaredField("helpPage");
        helpPage.setAccessible(true);
        Object page = helpPage.get(AppManager.getApp());
        helpPage.set(AppManager.getApp(), null);
        try {
            HelpActivity help = tapHome(R.id.home_help_btn, HelpActivity.class);
            // With no help page, Help still opens and stays open, and page_wrap shows no text at
            // all.
            assertFalse(help.isFinishing());
            assertTrue(Screens.texts(help.findViewById(R.id.page_wrap)).isEmpty());
        } finally {
            helpPage.set(AppManager.getApp(), page);
        }
    }
}
