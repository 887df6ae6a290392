package com.oblavan.base;

import android.app.Application;
import android.widget.TabWidget;
import android.widget.TextView;

import com.oblavan.alsace.AlsaceApplication;
import com.oblavan.aventureslegendaires.AventuresLegendairesApplication;
import com.oblavan.baladazur.BaladazurApplication;
import com.selbetro.jeuPoitiers.PoitiersApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.pluginapi.config.GlobalConfigProvider;

/**
 * Starts one brand app as its host would: mvn -q test -Dtest=BrandStart -Dbrand=Alsace (Alsace,
 * AventuresLegendaires, Baladazur or Poitiers). The stand-in game server serves the portal test circuits under the
 * brand's search name; the brand's Application runs onCreate, the launcher PortalActivity is built from the manifest
 * and resumed; the tab labels and the rows of the open tab are printed.
 */
@RunWith(BrandStart.BrandRunner.class)
public class BrandStart {
	/** Runs the class under the Application of the brand named by -Dbrand. */
	public static class BrandRunner extends RobolectricTestRunner {
		public BrandRunner(Class<?> testClass) throws InitializationError {
			super(testClass, defaultInjector().bind(GlobalConfigProvider.class, () -> new Config.Builder().setApplication(brand()).build()).build());
		}
	}

	static Class<? extends Application> brand() {
		String brand = System.getProperty("brand", "Alsace");
		for (Class<? extends Application> c : new Class[] { AlsaceApplication.class, AventuresLegendairesApplication.class,
				BaladazurApplication.class, PoitiersApplication.class }) {
			if (c.getSimpleName().equals(brand + "Application")) return c;
		}
		throw new IllegalArgumentException("unknown brand " + brand);
	}

	@Test
	public void start() throws Exception {
		PortalKit kit = start(Files.createTempDirectory("gameserver").toFile());
		try {
			System.out.println(kit.portal.getApplication().getClass().getSimpleName() + " tabs: " + tabs(kit.portal));
			for (String row : PortalKit.rows(kit.portal.getLocalActivityManager().getCurrentActivity())) System.out.println("  " + row);
		} finally {
			kit.server.stop();
		}
	}

	/** Serves the portal test circuits as this brand's, then opens the launcher on its search tab. */
	static PortalKit start(File dir) throws Exception {
		PortalKit kit = new PortalKit(dir);
		String app = AppManager.getInstance().search_application;
		if (!app.equals("alsace")) Files.move(new File(dir, "alsace").toPath(), new File(dir, app).toPath());
		kit.open(null);
		return kit;
	}

	/** The labels of the portal's tabs; the menu tab, which shows only an icon, as "[menu]". */
	static List<String> tabs(PortalActivity portal) {
		List<String> labels = new ArrayList<String>();
		TabWidget widget = portal.getTabHost().getTabWidget();
		for (int i = 0; i < widget.getTabCount(); i++) {
			TextView title = (TextView) widget.getChildTabViewAt(i).findViewById(android.R.id.title);
			labels.add(title != null ? title.getText().toString() : "[menu]");
		}
		return labels;
	}
}
