package tornedex.pg529.util;

import java.util.List;

//TODO support decomposation
public class DecomposeSupportOrder {
    private String givingPower;//who gives the support
	private String receivingPower;//who receives the support

    /**
     * The order list is not read, and both power fields stay null.
     */
    public DecomposeSupportOrder(List<String> order) {
    }
}
