/*
 * Holds the one WadlResultNotifier created when this class loads.
 */
package unnamed;

class ResultNotifierHolder {

    public static WadlResultNotifier instance = new WadlResultNotifier();
}
