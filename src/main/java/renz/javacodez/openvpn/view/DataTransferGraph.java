/*
 * Stores upload and download values in sparse int arrays keyed by point index; setting the same
 * index again replaces its value.
 */
package renz.javacodez.openvpn.view;

import android.util.SparseIntArray;

public class DataTransferGraph {

    /** Upload and download values by point index. */
    public static class GraphData {

        private final SparseIntArray up = new SparseIntArray(), down = new SparseIntArray();

        public void setUp(int value, int index) {
            up.put(index, value);
        }

        public void setDown(int value, int index) {
            down.put(index, value);
        }
    }
}
