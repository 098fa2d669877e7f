package fr.seltatix.openicf.connectors.computing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * Stores a list of groups (primary group is stored separately).
 * Main feature is an equals methods that checks if 2 group entries have the same groups.
 * (The attributes might still be checked in a different order.)
 *
 */
public class UserGroups {

	private String mainGroup = null;
	private List<String> secGroups = new ArrayList<String>();
	
	
	/**
	 * Build a group list from a list whose the first entry is the primary group, and whose the other entries are secondary groups
	 * @param groups
	 */
	public UserGroups(List<Object> groups) {
		
		// An empty list leaves mainGroup null and secGroups empty. Entries that are not Strings
		// throw ClassCastException.
		if (groups.isEmpty()) return;
		
		mainGroup = (String) groups.get(0);

		if (groups.size() == 1) return;
		
		for (Object o : groups.subList(1, groups.size())) secGroups.add((String) o);
	}
	

	public String getMainGroup() {
		return mainGroup;
	}

	
	public List<String> getSecGroups() {
		return secGroups;
	}


	public List<String> getAllGroups() {
		List<String> all = new ArrayList<>();
		// Secondary groups are reported only when a primary group is set, so the primary group is
		// always first.
		if (mainGroup != null) {
			all.add(mainGroup);
			all.addAll(secGroups);
		}
		return all;
	}
	
	
	@Override
	public boolean equals(Object o) {
		
		if (!(o instanceof UserGroups)) return false;
		UserGroups other = (UserGroups) o;
		
		// Two instances with no primary group are equal whatever their secondary groups.
		if (mainGroup == null && other.mainGroup == null) return true;
		if (mainGroup != null && other.mainGroup != null) {
			
			if (!other.mainGroup.equals(mainGroup)) return false;
			// Equal size plus containment both ways ignores order. With duplicates, [a,a,b] still
			// equals [a,b,b].
			if (other.secGroups.size() != secGroups.size()) return false;

			for (String g : other.secGroups)
				if (!secGroups.contains(g)) return false;

			for (String g : secGroups)
				if (!other.secGroups.contains(g)) return false;
			
			return true;
			
		} else
			return false;
	}
	
	@Override
	public int hashCode() {
		// Equal instances have the same primary group (or none).
		return mainGroup == null ? 0 : mainGroup.hashCode();
	}
	

	/**
	 * Counts the primary group plus all secondary groups.
	 */
	public int size() {
		return getAllGroups().size();
	}

	
	public boolean contains(String g) {
		return getAllGroups().contains(g);
	}
	
	public Iterator<String> iterator() {
		return getAllGroups().iterator();
	}
	
	
}
