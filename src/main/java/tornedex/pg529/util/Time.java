/*
 * Orders game times first by year and then by season, ranking SPR, SUM, FAL, AUT and WIN as 0 to
 * 4.
 */
package tornedex.pg529.util;

public class Time implements Comparable<Time> {
    Integer year;
    String season;

    public Time(Integer year, String season) {
        this.year = year;
        this.season = season;
    }

    public String toString(){
    	return "The time is: "+this.year+" "+this.season;
    }

    public Integer getYear() {
        return year;
    }

    @Override
    public int compareTo(Time time) {
        if (!this.year.equals(time.year))
            return this.year.compareTo(time.year);
        else {
        	// A season outside the five codes also ranks 0 and ties with SPR. For example, 1901
        	// WIN against 1901 SUM compares 4 with 1 and returns a positive value.
        	Integer that=0;
        	if (this.season.equals("SPR"))
        		that=0;
        	else if (this.season.equals("SUM"))
        		that=1;
        	else if (this.season.equals("FAL"))
        		that=2;
        	else if (this.season.equals("AUT"))
        		that=3;
        	else if (this.season.equals("WIN"))
        		that=4;
            
        	Integer other=0;
        	if (time.season.equals("SPR"))
        		other=0;
        	else if (time.season.equals("SUM"))
        		other=1;
        	else if (time.season.equals("FAL"))
        		other=2;
        	else if (time.season.equals("AUT"))
        		other=3;
        	else if (time.season.equals("WIN"))
        		other=4;
        	
        	
            return that.compareTo(other);
        }
    }

    /**
     * This method takes a Time rather than an Object, so it overloads Object.equals instead of
     * overriding it. It returns true when compareTo finds the same year and season rank.
     */
    public Boolean equals(Time other) {
        if (this.compareTo(other) == 0)
            return true;
        else
            return false;
    }
}
