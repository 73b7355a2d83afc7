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
     * entries 2 and -4 become 0.5 and -1. The search loop uses matrix.length for the columns, so
     * matrix must be square.
     */
    public void normalize(Double[][] matrix) {
        Double var = Double.MIN_VALUE;
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix.length; j++) {
                if (Math.abs(matrix[i][j])>var)
                    var=Math.abs(matrix[i][j]);
            }
        }
        for(int i=0; i<matrix.length;i++){
            for(int j=0;j< matrix[i].length;j++){
                // Zeros are skipped, so an all-zero matrix stays zero even though var is still
                // Double.MIN_VALUE.
                if(matrix[i][j]!=0)
                	matrix[i][j]/=var;
            }
        }
    }
    
    public void scalarMultiply(Double[][] matrix, Double scalar){
    	for (int i = 0; i < matrix.length; i++) {
    		for (int j = 0; j < matrix[i].length; j++) {
    			matrix[i][j]*=scalar;
    		}
    	}
    }

    public Double[][] add(Double[][] matrix, Double[][] adder) {
        // The result is matrix.length by matrix.length, so both inputs must be square.
        Double[][] result = new Double[matrix.length][matrix.length];
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[i].length; j++) {
                result[i][j]=matrix[i][j]+adder[i][j];
            }
        }
        return result;
    }

    /**
     * Transposes in place through a temporary square matrix, so matrix must be square.
     */
    public void transpose(Double[][] matrix) {
        Double[][] result=new Double[matrix.length][matrix.length];
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[i].length; j++) {
                result[j][i]= matrix[i][j];
            }
        }
        Matrix m = new Matrix();
        m.copy(result, matrix);
    }

    public void clear(Double[][] matrix) {
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[i].length; j++) {
                matrix[i][j]=0.0;
            }
        }
    }

    public Double[][] multiply(Double[][] matrix1, Double[][] matrix2) {
        return null;//TODO
        
    }

    public String toString(Double[][] matrix) {
        String ret = "";
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[i].length; j++) {
                ret = ret + matrix[i][j] + " ";
            }
             ret += "\n";
        }
        return ret;
    }
}
