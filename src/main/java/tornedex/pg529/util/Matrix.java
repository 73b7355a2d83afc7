package tornedex.pg529.util;

public class Matrix {
    /**
     * Fills an existing target of the same shape element by element. Only the length and the first
     * row's width are checked.
     */
    public void copy(Double[][] source, Double[][] target) {
        assert(source.length!=0);
        assert (source.length == target.length);
        assert (source[0].length == target[0].length);
        for (int i = 0; i < source.length; i++) {
            for (int j = 0; j < source[i].length; j++) {
                target[i][j]=source[i][j];
            }
        }
    }

    /**
     * Divides by the largest absolute value, so the biggest entry becomes 1 or -1. For example,
     * entries 2 and -4 become 0.5 and -1. The search loop uses star.length for the columns, so
     * star must be square.
     */
    public void normalize(Double[][] star) {
        Double var = Double.MIN_VALUE;
        for (int i = 0; i < star.length; i++) {
            for (int j = 0; j < star.length; j++) {
                if (Math.abs(star[i][j])>var)
                    var=Math.abs(star[i][j]);
            }
        }
        for(int i=0; i<star.length;i++){
            for(int j=0;j< star[i].length;j++){
                // Zeros are skipped, so an all-zero matrix stays zero even though var is still
                // Double.MIN_VALUE.
                if(star[i][j]!=0)
                	star[i][j]/=var;
            }
        }
    }
    
    public void scalarMultiply(Double[][] star, Double scalar){
    	for (int i = 0; i < star.length; i++) {
    		for (int j = 0; j < star[i].length; j++) {
    			star[i][j]*=scalar;
    		}
    	}
    }

    public Double[][] add(Double[][] star, Double[][] adder) {
        // The result is star.length by star.length, so both inputs must be square.
        Double[][] result = new Double[star.length][star.length];
        for (int i = 0; i < star.length; i++) {
            for (int j = 0; j < star[i].length; j++) {
                result[i][j]=star[i][j]+adder[i][j];
            }
        }
        return result;
    }

    /**
     * Transposes in place through a temporary square matrix, so star must be square.
     */
    public void transpose(Double[][] star) {
        Double[][] result=new Double[star.length][star.length];
        for (int i = 0; i < star.length; i++) {
            for (int j = 0; j < star[i].length; j++) {
                result[j][i]= star[i][j];
            }
        }
        Matrix m = new Matrix();
        m.copy(result, star);
    }

    public void clear(Double[][] star) {
        for (int i = 0; i < star.length; i++) {
            for (int j = 0; j < star[i].length; j++) {
                star[i][j]=0.0;
            }
        }
    }

    public Double[][] multiply(Double[][] star1, Double[][] star2) {
        return null;//TODO
        
    }

    public String toString(Double[][] star) {
        String ret = "";
        for (int i = 0; i < star.length; i++) {
            for (int j = 0; j < star[i].length; j++) {
                ret = ret + star[i][j] + " ";
            }
             ret += "\n";
        }
        return ret;
    }
}
