/*
 * Holds one shared WadlHalleyAgentAdapter, built at class load with a null argument.
 */
package unnamed;

import com.tencent.gamecenter.wadl.dlapt.WadlHalleyAgentAdapter;

public class AgentAdapterHolder
{
    public static WadlHalleyAgentAdapter adapter = new WadlHalleyAgentAdapter(null);
}
