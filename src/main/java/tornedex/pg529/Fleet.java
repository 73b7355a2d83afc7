/*
 * Builds a fleet's current order as a flat array of tokens in a bracketed order syntax, using the
 * unit fields inherited from Unit (controller, location, order, orderLocation, orderSupportUnit).
 * Each place name is split into a three-character area and a suffix. A suffix that is not a
 * unit-type tag is a coast and turns the area token into a ( area coast ) group. When a support
 * order has a target location, the supported unit's own getCompleteOrder output is spliced in.
 */
package tornedex.pg529;

public class Fleet extends Unit implements Cloneable {

	/**
	*	Creates a new instance of a Fleet object
	*/
	public Fleet(Power controller, Node location)
	{
		super (controller, location);
	}

	public String[] getCompleteOrder() {
		int length;
		// Names shorter than three characters make substring throw
		// StringIndexOutOfBoundsException; ABCFLT gives area ABC and no coast, while ABCXYZ gives
		// area ABC with coast XYZ.
		String locArea = location.getName().substring(0, 3);
		String orderArea = "";
		String supportArea = "";
		String locCoast = "";
		String orderCoast = "";
		String supportCoast = "";

		if( !location.getName().substring(3).equals("FLT") )
		{
			locCoast = location.getName().substring(3);
		}

		if (orderLocation != null) {
			orderArea = orderLocation.getName().substring(0, 3);
			// Target and supported-unit names may carry either unit tag, so both FLT and AMY are
			// dropped, whereas the fleet's own location is checked only for FLT.
			if( !orderLocation.getName().substring(3).equals("FLT") &&
			  !orderLocation.getName().substring(3).equals("AMY"))
			{
				orderCoast = orderLocation.getName().substring(3);
			}
		}
		if (orderSupportUnit != null) {
			supportArea = orderSupportUnit.location.getName().substring(0, 3);
			if( !orderSupportUnit.location.getName().substring(3).equals("FLT")&&
			  !orderSupportUnit.location.getName().substring(3).equals("AMY"))
			{
				supportCoast = orderSupportUnit.location.getName().substring(3);
			}
		}


		// Each branch opens with ( ( controller FLT, writes the location as area or ( area coast
		// ), closes the unit group, then appends the order keyword, its argument and a final ).
		if (order.equals("HLD"))
		{
			if (locCoast.equals(""))
				return new String[] {"(", "(", controller.getName(), "FLT", locArea, ")", "HLD", ")"};
			else
				return new String[] {"(", "(", controller.getName(), "FLT", "(", locArea, locCoast, ")", ")", "HLD", ")"};
		}
		else if (order.equals("MTO"))
		{
			if (locCoast.equals(""))
				if (orderCoast.equals(""))
					return new String[] {"(", "(", controller.getName(), "FLT", locArea, ")", "MTO", orderArea, ")"};
				else
					return new String[] {"(", "(", controller.getName(), "FLT", locArea, ")", "MTO", "(", orderArea, orderCoast, ")", ")"};
			else
				if (orderCoast.equals(""))
					return new String[] {"(", "(", controller.getName(), "FLT", "(", locArea, locCoast, ")", ")", "MTO", orderArea, ")"};
				else
					return new String[] {"(", "(", controller.getName(), "FLT", "(", locArea, locCoast, ")", ")", "MTO", "(", orderArea, orderCoast, ")", ")"};
		}
		else if (order.equals("SUP"))
		{
			if (orderLocation != null)
			{
				// The supported unit builds its own token array, which is copied into this one
				// below.
				String [] tempStrings = orderSupportUnit.getCompleteOrder();
				length = tempStrings.length;
				String [] command;
				int addition;

				if(locCoast.equals(""))
				{
					// The supported order counts as a move when its third-to-last token is MTO, as
					// in ( ( P AMY ABC ) MTO DEF ).
					if (tempStrings[length - 3].equals("MTO"))
					{
						// For that nine-token move, 7 tokens are copied, and ( ( controller FLT
						// area ) SUP plus a closing ) add 8, so 8 + 9 - 2 = 15 slots.
						command = new String[8 + length - 2];
					}
					else
					{
						command = new String[5 + length - 2];
					}
					addition = 0;
					command[4] = locArea;
				}
				else
				{
					if (tempStrings[length - 3].equals("MTO"))
					{
						command = new String[9 + length];
					}
					else
					{
						command = new String[6 + length];
					}
					// addition shifts every later index past the three extra tokens of the ( area
					// coast ) group, so the same example needs 15 + 3 = 18 slots.
					addition = 3;
					command[4] = "(";
					command[5] = locArea;
					command[6] = locCoast;
					command[7] = ")";
				}
				command[0] = "(";
				command[1] = "(";
				command[2] = controller.getName();
				command[3] = "FLT";
				command[5 + addition] = ")";
				command[6 + addition] = "SUP";


				if (tempStrings[length - 3].equals("MTO"))
				{
					// Copies tokens 1 through length-2, dropping the supported order's outer ( and
					// final ); its inner ( becomes the group after SUP.
					for (int i = 1; i < length - 1; i++) {
						command[i + 6 + addition] = tempStrings[i];
					}
				}
				else
				{
					for (int i = 1; i < length - 1; i++) {
						if( i < length - 5 )
						{
							command[i + 6 + addition] = tempStrings[i];
							if (orderSupportUnit != null)
							{
								supportArea = orderSupportUnit.location.getName().substring(0, 3);

								if( orderSupportUnit.location.getName().length() > 3)
								{
									supportCoast = orderSupportUnit.location.getName().substring(3);
								}
							}
						}
						else if( i == length - 4 )
						{
							command[i + 5 + addition] = tempStrings[i];
						}
						else if( i > length - 2 )
						{
							command[i + 3 + addition] = tempStrings[i];
						}
					}
				}

				command[command.length - 1] = ")";
				return command;
			}
			else
			{
				// Without a target location, the supported unit is written from its controller,
				// its type, and the supportArea and supportCoast worked out above.
				String orderSupportUnitType = orderSupportUnit.getUnitType();
				if (locCoast .equals(""))
				{
					if (supportCoast.equals(""))
						return new String[] {"(", "(", controller.getName(), "FLT", locArea, ")", "SUP", "(", orderSupportUnit.controller.getName(), orderSupportUnitType, supportArea, ")", ")"};
					else
						return new String[] {"(", "(", controller.getName(), "FLT", locArea, ")", "SUP", "(", orderSupportUnit.controller.getName(), orderSupportUnitType, "(", supportArea, supportCoast, ")", ")", ")"};
				}
				else
				{
					if (supportCoast.equals(""))
						return new String[] {"(", "(", controller.getName(), "FLT", "(", locArea, locCoast, ")", ")", "SUP", "(", orderSupportUnit.controller.getName(), orderSupportUnitType, supportArea, ")", ")"};
					else
						return new String[] {"(", "(", controller.getName(), "FLT", "(", locArea, locCoast, ")", ")", "SUP", "(", orderSupportUnit.controller.getName(), orderSupportUnitType, "(", supportArea, supportCoast, ")", ")", ")"};
				}
			}
		}
		else if (order.equals("RTO"))
		{
			if (locCoast.equals(""))
				if (orderCoast.equals(""))
					return new String[] {"(", "(", controller.getName(), "FLT", locArea, ")", "RTO", orderArea, ")"};
				else
					return new String[] {"(", "(", controller.getName(), "FLT", locArea, ")", "RTO", "(", orderArea, orderCoast, ")", ")"};
			else
				if (orderCoast.equals(""))
					return new String[] {"(", "(", controller.getName(), "FLT", "(", locArea, locCoast, ")", ")", "RTO", orderArea, ")"};
				else
					return new String[] {"(", "(", controller.getName(), "FLT", "(", locArea, locCoast, ")", ")", "RTO", "(", orderArea, orderCoast, ")", ")"};
		}
		else if (order.equals("DSB"))
		{
			if (locCoast.equals(""))
				return new String[] {"(", "(", controller.getName(), "FLT", locArea, ")", "DSB", ")"};
			else
				return new String[] {"(", "(", controller.getName(), "FLT", "(", locArea, locCoast, ")", ")", "DSB", ")"};
		}
		else if (order.equals("REM"))
		{
			if (locCoast.equals(""))
				return new String[] {"(", "(", controller.getName(), "FLT", locArea, ")", "REM", ")"};
			else
				return new String[] {"(", "(", controller.getName(), "FLT", "(", locArea, locCoast, ")", ")", "REM", ")"};
		}

		else
			return new String[] {};
	}

	/**
	 * Matches the tag found in fleet location names and at index 3 of every non-empty order array.
	 */
	public String getUnitType()
	{
		return "FLT";
	}

	public Object clone() {
		return super.clone();
	}
}
