/*
 * Holds one shared WadlHalleyAgentAdapter, built with a null argument when the class loads.
 */
package unnamed;

import com.tencent.gamecenter.wadl.dlapt.WadlHalleyAgentAdapter;

public class HalleyAgentAdapterHolder {
	public static WadlHalleyAgentAdapter halleyAgentAdapter = new WadlHalleyAgentAdapter(null);
}
