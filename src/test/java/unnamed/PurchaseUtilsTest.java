package unnamed;

import static org.junit.Assert.assertFalse;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Billing can't be had here: the purchases loaded at the start are none, so what gold guards stays closed. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseUtilsTest {

	@Test
	public void withoutAPurchaseGoldStaysClosed() {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		assertFalse(PurchaseUtils.hasGoldPurchase());
	}
}
