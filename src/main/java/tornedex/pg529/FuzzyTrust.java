/*
 * Rates how far another power is trusted, using fuzzy logic over per-power scores held in the
 * inherited values array. There are four trapezoidal membership sets (mistrust, neutral, trust and
 * full trust), each given by corner points A <= B <= C <= D inside the inherited bounds. init
 * validates each set and replaces a malformed one with a fallback shape. doITrustHim evaluates all
 * four sets at a power's score and maps the strongest one to a level from -1 to 2. The no-argument
 * constructor reads every parameter from Config's trust settings.
 */
package tornedex.pg529;

import java.util.Map;

public class FuzzyTrust extends Trust
{
	/**
	 * Corner points of the four trapezoids: membership rises from 0 at A to 1 at B, stays 1 up to
	 * C and falls back to 0 at D.
	 */
	private int misTrustA;
	private int misTrustB;
	private int misTrustC;
	private int misTrustD;
	private int neutralA;
	private int neutralB;
	private int neutralC;
	private int neutralD;
	private int trustA;
	private int trustB;
	private int trustC;
	private int trustD;
	private int fullTrustA;
	private int fullTrustB;
	private int fullTrustC;
	private int fullTrustD;

	public FuzzyTrust(int lowerBound, int upperBound,
					  int misTrustA, int misTrustB, int misTrustC, int misTrustD,	//mistrust parameters
					  int neutralA, int neutralB, int neutralC, int neutralD,		//neutral parameters
					  int trustA, int trustB, int trustC, int trustD,				//trust parameters
					  int fullTrustA, int fullTrustB, int fullTrustC, int fullTrustD,//full trust parameters
					  int increasingValue, int decreasingValue)						//parameters for increasing/decreasing trust value
	{
		init(lowerBound, upperBound, misTrustA, misTrustB, misTrustC, misTrustD, neutralA, neutralB, neutralC, neutralD,
			 trustA, trustB, trustC,trustD, fullTrustA, fullTrustB, fullTrustC, fullTrustD, increasingValue, decreasingValue);
	}

	public FuzzyTrust()
	{
		int lowerBound = 0;		//		Default
		int upperBound = 30;	//		values
		int misTrustA = 0;
		int misTrustB = 0;
		int misTrustC = 5;
		int misTrustD = 12;
		int neutralA = 0;
		int neutralB = 13;
		int neutralC = 17;
		int neutralD = 30;
		int trustA = 15;
		int trustB = 21;
		int trustC = 23;
		int trustD = 30;
		int fullTrustA = 18;
		int fullTrustB = 27;
		int fullTrustC = 30;
		int fullTrustD = 30;
		int increasingValue = 2;
		int decreasingValue = 2;

		// Every key read below must map to a String, since a missing key passes null to
		// Integer.parseInt, which throws NumberFormatException.
		Map trustParam = Config.getInstance().getTrustParams();

		lowerBound = Integer.parseInt((String)trustParam.get("lowerBound"));
		upperBound = Integer.parseInt((String)trustParam.get("upperBound"));
		misTrustA = Integer.parseInt((String)trustParam.get("misTrustA"));
		misTrustB = Integer.parseInt((String)trustParam.get("misTrustB"));
		misTrustC = Integer.parseInt((String)trustParam.get("misTrustC"));
		misTrustD = Integer.parseInt((String)trustParam.get("misTrustD"));
		neutralA = Integer.parseInt((String)trustParam.get("neutralA"));
		neutralB = Integer.parseInt((String)trustParam.get("neutralB"));
		neutralC = Integer.parseInt((String)trustParam.get("neutralC"));
		neutralD = Integer.parseInt((String)trustParam.get("neutralD"));
		trustA = Integer.parseInt((String)trustParam.get("trustA"));
		trustB = Integer.parseInt((String)trustParam.get("trustB"));
		trustC = Integer.parseInt((String)trustParam.get("trustC"));
		trustD = Integer.parseInt((String)trustParam.get("trustD"));
		fullTrustA = Integer.parseInt((String)trustParam.get("fullTrustA"));
		fullTrustB = Integer.parseInt((String)trustParam.get("fullTrustB"));
		fullTrustC = Integer.parseInt((String)trustParam.get("fullTrustC"));
		fullTrustD = Integer.parseInt((String)trustParam.get("fullTrustD"));
		increasingValue = Integer.parseInt((String)trustParam.get("increasingValue"));
		decreasingValue = Integer.parseInt((String)trustParam.get("decreasingValue"));

		init(lowerBound, upperBound, misTrustA, misTrustB, misTrustC, misTrustD, neutralA, neutralB, neutralC, neutralD,
			 trustA, trustB, trustC, trustD, fullTrustA, fullTrustB, fullTrustC, fullTrustD, increasingValue, decreasingValue);
	}

	private void init(int lowerBound, int upperBound,
					  int misTrustA, int misTrustB, int misTrustC, int misTrustD,	//mistrust parameters
					  int neutralA, int neutralB, int neutralC, int neutralD,		//neutral parameters
					  int trustA, int trustB, int trustC, int trustD,				//trust parameters
					  int fullTrustA, int fullTrustB, int fullTrustC, int fullTrustD,//full trust parameters
					  int increasingValue, int decreasingValue)						//parameters for increasing/decreasing trust value
	{
		// Bounds are set first because the fallback shapes below are built from this.lowerBound
		// and this.upperBound; invalid bounds become 0..10.
		if(lowerBound >= 0 && upperBound > lowerBound)
		{
			this.lowerBound = lowerBound;
			this.upperBound = upperBound;
		}
		else
		{
			this.lowerBound = 0;
			this.upperBound = 10;
		}

		// A set is rejected when any corner is out of bounds or its corners are not ascending; the
		// mistrust fallback collapses to a single point at the lower bound.
		if(!betweenBounds(misTrustA) || !betweenBounds(misTrustB) || !betweenBounds(misTrustC) || !betweenBounds(misTrustD) ||
			(misTrustA > misTrustB) || (misTrustB > misTrustC) || (misTrustC > misTrustD))
		{
			this.misTrustA = this.lowerBound;
			this.misTrustB = this.lowerBound;
			this.misTrustC = this.lowerBound;
			this.misTrustD = this.lowerBound;
		}
		else
		{
			this.misTrustA = misTrustA;
			this.misTrustB = misTrustB;
			this.misTrustC = misTrustC;
			this.misTrustD = misTrustD;
		}

		if(!betweenBounds(neutralA) || !betweenBounds(neutralB) || !betweenBounds(neutralC) || !betweenBounds(neutralD) ||
			(neutralA > neutralB) || (neutralB > neutralC) || (neutralC > neutralD))
		{
			this.neutralA = this.lowerBound;
			// The neutral fallback spans the whole range with its plateau on the middle third; for
			// bounds 0..10, integer division gives corners 0, 3, 6, 10.
			this.neutralB = this.lowerBound + (this.upperBound - this.lowerBound) / 3;
			this.neutralC = this.lowerBound + (this.upperBound - this.lowerBound) *2 / 3;
			this.neutralD = this.upperBound;
		}
		else
		{
			this.neutralA = neutralA;
			this.neutralB = neutralB;
			this.neutralC = neutralC;
			this.neutralD = neutralD;
		}

		if(!betweenBounds(trustA) || !betweenBounds(trustB) || !betweenBounds(trustC) || !betweenBounds(trustD) ||
			(trustA > trustB) || (trustB > trustC) || (trustC > trustD))
		{
			// The trust fallback, like the full-trust one below, collapses to a point at the upper
			// bound, so only a score exactly equal to it gets membership 1.
			this.trustA = this.upperBound;
			this.trustB = this.upperBound;
			this.trustC = this.upperBound;
			this.trustD = this.upperBound;
		}
		else
		{
			this.trustA = trustA;
			this.trustB = trustB;
			this.trustC = trustC;
			this.trustD = trustD;
		}

		if(!betweenBounds(fullTrustA) || !betweenBounds(fullTrustB) || !betweenBounds(fullTrustC) || !betweenBounds(fullTrustD) ||
			(fullTrustA > fullTrustB) || (fullTrustB > fullTrustC) || (fullTrustC > fullTrustD))
		{
			this.fullTrustA = this.upperBound;
			this.fullTrustB = this.upperBound;
			this.fullTrustC = this.upperBound;
			this.fullTrustD = this.upperBound;
		}
		else
		{
			this.fullTrustA = fullTrustA;
			this.fullTrustB = fullTrustB;
			this.fullTrustC = fullTrustC;
			this.fullTrustD = fullTrustD;
		}


		this.increasingTrustValue = increasingValue;
		this.decreasingTrustValue = decreasingValue;

		// Every power starts at the midpoint of the range, 15 for bounds 0..30, which lies on the
		// neutral plateau 13..17 of the literal corners above.
		for(int i=0; i<values.length; i++)
			values[i] = this.lowerBound + (this.upperBound - this.lowerBound) / 2;
	}


	/** Mistrust **/

	private float getmembershipToMistrust(float value)
	{
		// Because value is a float, the division is done in floating point. When A equals B or C
		// equals D, the matching slope branch cannot be entered, so no division by zero occurs.
		// With corners 0, 0, 5, 12, a score of 8 gives 1 - 3/7, about 0.57.
		if(value >= misTrustA && value < misTrustB)
			return 1 - (misTrustB - value)/(misTrustB - misTrustA);
		else if(value >= misTrustB && value <= misTrustC)
			return 1.0f;
		else if(value > misTrustC && value <= misTrustD)
			return 1.0f - (value - misTrustC)/(misTrustD - misTrustC);
		else
			return 0.0f;
	}

	/** Neutral **/

	private float getmembershipToNeutral(float value)
	{
		// With corners 0, 13, 17, 30, a score of 8 lies on the rising edge and gives 1 - 5/13,
		// about 0.62.
		if(value >= neutralA && value < neutralB)
			return 1 - (neutralB - value)/(neutralB - neutralA);
		else if(value >= neutralB && value <= neutralC)
			return 1.0f;
		else if(value > neutralC && value <= neutralD)
			return 1.0f - (value - neutralC)/(neutralD - neutralC);
		else
			return 0.0f;
	}

	/** Trust **/

	private float getmembershipToTrust(float value)
	{
		if(value >= trustA && value < trustB)
			return 1 - (trustB - value)/(trustB - trustA);
		else if(value >= trustB && value <= trustC)
			return 1.0f;
		else if(value > trustC && value <= trustD)
			return 1.0f - (value - trustC)/(trustD - trustC);
		else
			return 0.0f;
	}

	/** Full trust **/

	private float getmembershipToFulltrust(float value)
	{
		if(value >= fullTrustA && value < fullTrustB)
			return 1 - (fullTrustB - value)/(fullTrustB - fullTrustA);
		else if(value >= fullTrustB && value <= fullTrustC)
			return 1.0f;
		else if(value > fullTrustC && value <= fullTrustD)
			return 1.0f - (value - fullTrustC)/(fullTrustD - fullTrustC);
		else
			return 0.0f;
	}

	public int doITrustHim(int otherPower)
	{
		// Power indices outside 0..6 are rated neutral without reading values.
		if(otherPower < 0 || otherPower >= 7)
			return 0;
		else
		{
			float temp = Math.max(getmembershipToMistrust(values[otherPower]),
								  Math.max(getmembershipToNeutral(values[otherPower]),
								  	 		Math.max(getmembershipToTrust(values[otherPower]),
								  	 				 getmembershipToFulltrust(values[otherPower]))));

			// Full trust is compared first, so ties go to the higher level; each call repeats the
			// same float computation used in the max, so exact equality holds. With the literal
			// corners, a score of 8 (mistrust 0.57, neutral 0.62) returns 0, and a score of 30, on
			// the full-trust plateau, returns 2.
			if(temp == getmembershipToFulltrust(values[otherPower]))	return 2;
			else if(temp == getmembershipToTrust(values[otherPower]))	return 1;
			else if(temp == getmembershipToNeutral(values[otherPower]))	return 0;
			else if(temp == getmembershipToMistrust(values[otherPower]))return -1;
			else														return 0;
		}
	}

	public void printAll()
	{
		// Writes the bounds, all sixteen corners and the increase and decrease steps to standard
		// output, one per line.
		System.out.println("lowerBound: " + lowerBound);
		System.out.println("upperBound: " + upperBound);
		System.out.println("misTrustA: " + misTrustA);
		System.out.println("misTrustB: " + misTrustB);
		System.out.println("misTrustC: " + misTrustC);
		System.out.println("misTrustD: " + misTrustD);
		System.out.println("neutralA: " + neutralA);
		System.out.println("neutralB: " + neutralB);
		System.out.println("neutralC: " + neutralC);
		System.out.println("neutralD: " + neutralD);

		System.out.println("trustA: " + trustA);
		System.out.println("trustB: " + trustB);
		System.out.println("trustC: " + trustC);
		System.out.println("trustD: " + trustD);

		System.out.println("fullTrustA: " + fullTrustA);
		System.out.println("fullTrustB: " + fullTrustB);
		System.out.println("fullTrustC: " + fullTrustC);
		System.out.println("fullTrustD: " + fullTrustD);

		System.out.println("increasingTrustValue: " + increasingTrustValue);
		System.out.println("decreasingTrustValue: " + decreasingTrustValue);
	}
}
