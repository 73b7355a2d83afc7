/*
 * Parses a move order, given as a token list, into its time, power, source province and
 * destination province. The tokens are copied first, so later changes to the caller's list have no
 * effect. Every field is set in the constructor and only read afterwards.
 */
package tornedex.pg529.util;

import java.util.LinkedList;
import java.util.List;

public class DecomposeMoveOrder {
    List<String> order = new LinkedList<>();
    private Time time;
    private String power;
    private String sourceProvince;
    private String destProvince;

    private Boolean mustRetreat=false;
    
    public DecomposeMoveOrder(List<String> order) {
    	for (String o:order)
    		this.order.add(o);
        assert (order.size()== this.order.size());
        time = new Time(Integer.parseInt(this.order.get(3)), this.order.get(2));
        power = this.order.get(7);
        //occupies this Province
        sourceProvince = this.order.get(9);
        // A "(" at this position opens a group, so the province is the token after it.
        if (sourceProvince.equals("(")) {
            sourceProvince = this.order.get(10);
        }
        // The destination is the token after MTO, or the one after that when MTO is followed by
        // "(".
        if (this.order.get(this.order.indexOf("MTO") + 1).equals("(")) {
            destProvince = this.order.get(this.order.indexOf("MTO") + 2);
        }
        else {
            destProvince = this.order.get(this.order.indexOf("MTO") + 1);
        }
        assert (power.length() == 3);
        assert (sourceProvince.length() == 3);
        assert (destProvince.length() == 3);
    }

    public Time getTime() {
        return time;
    }

    public String getPower() {
        return power;
    }

    public String getSourceProvince() {
        return sourceProvince;
    }

    public String getDestProvince() {
        return destProvince;
    }
    
    public Boolean getMustRetreat() {
		return mustRetreat;
	}
}
