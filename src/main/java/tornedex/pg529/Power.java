package tornedex.pg529;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A power with its units, home centres and owned centres, and the peace, alliance and war flags
 * the negotiator keeps for it. A power with no flag set is neutral.
 */
public class Power {

	private final String name;
	private boolean peace;
	private boolean alliance;
	private boolean war;
	private final List<Unit> units = new CopyOnWriteArrayList<Unit>();
	private final List<Province> homes = new LinkedList<Province>();
	final List<Province> centres = new LinkedList<Province>();

	public Power(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean acceptedPeace() {
		return peace;
	}

	public void setAcceptedPeace() {
		setAcceptedPeace(true);
	}

	public void setAcceptedPeace(boolean peace) {
		this.peace = peace;
	}

	public boolean acceptedAlliance() {
		return alliance;
	}

	public void setAcceptedAlliance() {
		setAcceptedAlliance(true);
	}

	public void setAcceptedAlliance(boolean alliance) {
		this.alliance = alliance;
	}

	public boolean isInWar() {
		return war;
	}

	public void setWar() {
		setWar(true);
	}

	public void setWar(boolean war) {
		this.war = war;
	}

	public boolean isNeutral() {
		return !peace && !alliance && !war;
	}

	public void addUnit(Unit unit) {
		units.add(unit);
	}

	public Unit[] getUnits() {
		return units.toArray(new Unit[0]);
	}

	public List<Unit> getUnitList() {
		return units;
	}

	/**
	 * The armies first, then null slots; a null entry marks the end.
	 */
	public Army[] getArmies() {
		Army[] armies = new Army[units.size() + 1];
		int i = 0;
		for (Unit unit : units) {
			if (unit instanceof Army) {
				armies[i++] = (Army) unit;
			}
		}
		return armies;
	}

	/**
	 * The fleets first, then null slots; a null entry marks the end.
	 */
	public Fleet[] getFleets() {
		Fleet[] fleets = new Fleet[units.size() + 1];
		int i = 0;
		for (Unit unit : units) {
			if (unit instanceof Fleet) {
				fleets[i++] = (Fleet) unit;
			}
		}
		return fleets;
	}

	public int getArmySize() {
		return units.size() - getFleetSize();
	}

	public int getFleetSize() {
		int count = 0;
		for (Unit unit : units) {
			if (unit instanceof Fleet) {
				count++;
			}
		}
		return count;
	}

	public int countSCs() {
		return centres.size();
	}

	public List<Province> getHomes() {
		return homes;
	}

	public boolean isOut() {
		return units.isEmpty() && centres.isEmpty();
	}

	@Override
	public String toString() {
		return name;
	}
}
