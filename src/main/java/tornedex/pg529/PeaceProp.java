/*
 * Builds the reply to a peace proposal: YES when the sender's name appears in the proposal tokens
 * and REJ otherwise, wrapped as an SND press back to that sender.
 */
package tornedex.pg529;

public class PeaceProp extends Proposal {

    public PeaceProp(String[] s) { super(s); }

    public boolean isSendingPowerIncluded(String[] s){
        boolean isIncl = false;
        boolean isFound = false;
        boolean isEnd = false;
        int i = 4;
        // The scan starts at index 4 and ends after the first ")" token, which is itself still
        // compared; the sender counts only if found in that span.
        while(i < s.length && isEnd == false){
            if(s[i].equals(")")) {
                isEnd = true;
            }
            if(s[i].equals(super.getSender()) && isFound == false){
                isIncl = true;
                isFound = true;
            }
            i++;
        }
        return isIncl;
    }

    @Override
    public String[] getReply() {
        String status = "REJ";
        if(isSendingPowerIncluded(super.getPRP())) {
            status = "YES";
        }
        // With sender ENG and status YES, the reply reads SND ( ENG ) ( YES followed by the getPRP
        // tokens and a closing ).
        String[] pre = {"SND", "(", super.getSender(), ")", "(", status};
        String[] post = {")"};
        return concat(concat(pre, super.getPRP()), post);
    }

    @Override
    public void setTakeOrder() {
    }
}
