/*
 * Checks the home screen's navigation: each button and menu item must start the expected activity
 * or page, and Exit must finish the activity. It also checks that the scroll view keeps its
 * position and recovers from a cancelled pull. opened clicks a view and returns the next intent
 * recorded by Robolectric's shadow, which assertOpens compares by class name. Recorded intents are
 * consumed in order, so each click is checked before the next one. The last test runs Start with
 * no activity property and expects the home screen's PNG.
 */
package com.belnelix.suhayl.belnelix;

import static com.belnelix.suhayl.belnelix.ArduinoCarTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.About.AboutActivity;
import com.belnelix.suhayl.belnelix.Arduino4WDCar.FourWdArduinoCar;
import com.belnelix.suhayl.belnelix.CrawlingRobot.HexapodRobot.HexapodRobotActivity;
import com.belnelix.suhayl.belnelix.ESP324WDCar.Esp32_4wdCarActivity;
import com.belnelix.suhayl.belnelix.Pi3WDCar.RaspberryPiCarActivity;
import com.belnelix.suhayl.belnelix.Pi4WDCar.FWDPiCarMainActivity;
import com.belnelix.suhayl.belnelix.PiHexapod.PiHexapodActivity;
import com.belnelix.suhayl.belnelix.RaspiDog.RaspiDogActivity;
import com.belnelix.suhayl.belnelix.RobotAnt.RobotAntActivity;
import com.belnelix.suhayl.belnelix.Store.StoreActivity;
import com.belnelix.suhayl.belnelix.Support.SupportActivity;
import com.belnelix.suhayl.belnelix.ZenmelixCar.ZenmelixCarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own freshly set-up
     * home activity.
     */
    private final HomeActivity home = Robolectric.setupActivity(HomeActivity.class);

    private Intent opened(int buttonId) {
        home.findViewById(buttonId).performClick();
        // Returns null if the click started nothing, and callers then fail with a
        // NullPointerException rather than an assertion message.
        return shadowOf(home).getNextStartedActivity();
    }

    private void assertOpens(Class<? extends Activity> screen, int buttonId) {
        assertEquals(screen.getName(), opened(buttonId).getComponent().getClassName());
    }

    @Test
    public void eachRobotButtonOpensItsScreen() {
        assertOpens(RaspberryPiCarActivity.class, R.id.imgBtn_RaspberryPiCar);
        assertOpens(FWDPiCarMainActivity.class, R.id.imgBtn_FWDPiCar);
        assertOpens(FourWdArduinoCar.class, R.id.imgBtn_QWArduinoCar);
        assertOpens(ZenmelixCarActivity.class, R.id.imgBtn_ZenmelixCar);
        assertOpens(RaspiDogActivity.class, R.id.imgBtn_pi_robot_dog);
        assertOpens(PiHexapodActivity.class, R.id.imgBtn_pi_hexapod);
        assertOpens(Esp32_4wdCarActivity.class, R.id.imgBtn_esp32_4wd_car);
        assertOpens(RobotAntActivity.class, R.id.imgBtn_robot_ant);
        // The quadruped and hexapod buttons open the same activity and are told apart only by the
        // "from" extra.
        Intent quadruped = opened(R.id.imgBtn_QuadrupedRobot);
        assertEquals(HexapodRobotActivity.class.getName(), quadruped.getComponent().getClassName());
        assertEquals("QuadrupedRobot", quadruped.getStringExtra("from"));
        Intent hexapod = opened(R.id.imgBtn_HexapodRobot);
        assertEquals(HexapodRobotActivity.class.getName(), hexapod.getComponent().getClassName());
        assertEquals("HexapodRobot", hexapod.getStringExtra("from"));
    }

    @Test
    public void storeSupportAndMenuOpenTheirPagesAndExitCloses() {
        assertOpens(StoreActivity.class, R.id.btn_Feenove_HomePage);
        assertOpens(SupportActivity.class, R.id.btn_Home_Right_Button);
        // The menu items and the screens they must open are paired by index across these two
        // arrays.
        int[] items = {R.id.item_About, R.id.item_Support, R.id.item_Store};
        Class<?>[] screens = {AboutActivity.class, SupportActivity.class, StoreActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(home).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // The home-page item must open a view of the address held in resources rather than an
        // activity of the app.
        shadowOf(home).clickMenuItem(R.id.HomePage);
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(home.getString(R.string.belnelix_homepage_address), page.getDataString());
        // Exit is checked last because it finishes the activity, after which no more clicks are
        // made.
        shadowOf(home).clickMenuItem(R.id.item_Exit);
        assertTrue(home.isFinishing());
    }

    @Test
    public void scrollPositionIsKeptAcrossPauseAndResume() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        ScrollView list = controller.get().findViewById(R.id.scrollView_Home);
        // The position is set and the activity stopped, then the view is scrolled to 0 while
        // hidden, so only a restore on resume can bring back 240.
        list.setScrollY(240);
        controller.pause().stop();
        list.setScrollY(0);
        controller.restart().start().resume();
        // Idles so that any restore posted to the main looper runs before the position is read.
        ShadowLooper.idleMainLooper();
        assertEquals(240, list.getScrollY());
    }

    @Test
    public void aCancelledEdgePullPutsTheListBack() {
        ScrollView list = home.findViewById(R.id.scrollView_Home);
        View content = list.getChildAt(0);
        int top = content.getTop();
        // A 100 px downward drag is ended by cancel instead of a lift, and the content's top must
        // return to where it started.
        touch(list, MotionEvent.ACTION_DOWN, 10, 10);
        touch(list, MotionEvent.ACTION_MOVE, 10, 110);
        touch(list, MotionEvent.ACTION_CANCEL, 10, 110);
        assertEquals(top, content.getTop());
    }

    @Test
    public void startWithNoArgumentShowsHome() throws Exception {
        // Deleted first so that only this run's output counts. With no activity property set,
        // Start is expected to show home.
        File png = new File("target", "HomeActivity.png");
        png.delete();
        new Start().start();
        assertTrue(png.length() > 0);
    }
}
