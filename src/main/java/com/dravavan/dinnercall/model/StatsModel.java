/*
 * Holds dinner statistics in three groups: the user's own figures (You), figures from nearby
 * (Stats) and worldwide counters (Globally), with You also holding a PeopleHolder. Every type here
 * is plain fields with getters and setters and no logic. The nested classes are inner, not static,
 * so each instance must be created from an enclosing StatsModel, as model.new Stats().
 */
package com.dravavan.dinnercall.model;

import java.util.ArrayList;

public class StatsModel {

	private You you;
	private Stats nearby;
	private Globally globally;
	
	public You getYou() {
		return you;
	}

	public void setYou(You you) {
		this.you = you;
	}

	public Stats getNearby() {
		return nearby;
	}

	public void setNearby(Stats nearby) {
		this.nearby = nearby;
	}

	public Globally getGlobally() {
		return globally;
	}

	public void setGlobally(Globally globally) {
		this.globally = globally;
	}

	public class Stats {
		
		private int last7Days;
		private int last30Days;
		
		/**
		 * The averages and total are doubles, but their setters take int, so values set through
		 * them are whole numbers widened to double: setAvgTime(45) makes getAvgTime() return 45.0.
		 */
		private double avgParticipants;
		private double avgTime;
		private double total;

		public int getLast7Days() {
			return last7Days;
		}
		
		public void setLast7Days(int last7Days) {
			this.last7Days = last7Days;
		}
		
		public int getLast30Days() {
			return last30Days;
		}
		
		public void setLast30Days(int last30Days) {
			this.last30Days = last30Days;
		}
		
		public double getAvgParticipants() {
			return avgParticipants;
		}
		
		public void setAvgParticipants(int avgParticipants) {
			this.avgParticipants = avgParticipants;
		}
		
		public double getAvgTime() {
			return avgTime;
		}
		
		public void setAvgTime(int avgTime) {
			this.avgTime = avgTime;
		}
		
		public double getTotal() {
			return total;
		}
		
		public void setTotal(int total) {
			this.total = total;
		}
	}
	
	/**
	 * Worldwide counters, all int, kept apart from the per-user and nearby figures.
	 */
	public class Globally {
		private int total_world_wide;
		private int in_progress;
		private int people_involved;
		private int total_time;

		public int getTotal_world_wide() {
			return total_world_wide;
		}

		public void setTotal_world_wide(int total_world_wide) {
			this.total_world_wide = total_world_wide;
		}

		public int getIn_progress() {
			return in_progress;
		}

		public void setIn_progress(int in_progress) {
			this.in_progress = in_progress;
		}

		public int getPeople_involved() {
			return people_involved;
		}

		public void setPeople_involved(int people_involved) {
			this.people_involved = people_involved;
		}

		public int getTotal_time() {
			return total_time;
		}

		public void setTotal_time(int total_time) {
			this.total_time = total_time;
		}
	}
	
	/**
	 * Has the same counters and averages as Stats, including the int-only setters, plus a
	 * PeopleHolder reached through getPeopleHolder and setPeopleHolder.
	 */
	public class You {
		private int last7Days;
		private int last30Days;
		
		private double avgParticipants;
		private double avgTime;
		private double total;
		private PeopleHolder people;

		public int getLast7Days() {
			return last7Days;
		}
		
		public void setLast7Days(int last7Days) {
			this.last7Days = last7Days;
		}
		
		public int getLast30Days() {
			return last30Days;
		}
		
		public void setLast30Days(int last30Days) {
			this.last30Days = last30Days;
		}
		
		public double getAvgParticipants() {
			return avgParticipants;
		}
		
		public void setAvgParticipants(int avgParticipants) {
			this.avgParticipants = avgParticipants;
		}
		
		public double getAvgTime() {
			return avgTime;
		}
		
		public void setAvgTime(int avgTime) {
			this.avgTime = avgTime;
		}
		
		public double getTotal() {
			return total;
		}
		
		public void setTotal(int total) {
			this.total = total;
		}

		public PeopleHolder getPeopleHolder() {
			return people;
		}

		public void setPeopleHolder(PeopleHolder people) {
			this.people = people;
		}
	}

	/**
	 * Wraps a list of People together with a count. total is set on its own and is not derived
	 * from the list, so the two values can differ.
	 */
	public class PeopleHolder {
		
		/**
		 * This list is read and written through getPeople and setPeople. The setter keeps the
		 * caller's list itself, so later changes to that list show through.
		 */
		private ArrayList<People> dinners;
		private int total;
		
		public ArrayList<People> getPeople() {
			return dinners;
		}
		public void setPeople(ArrayList<People> dinners) {
			this.dinners = dinners;
		}
		public int getTotal() {
			return total;
		}
		public void setTotal(int total) {
			this.total = total;
		}
	}
}
