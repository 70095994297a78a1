/*
 * Groups several simple read plans, reached by an index from zero to Length minus one.
 */
package com.norrilin;

public class MultiReadPlan extends ReadPlan {

	SimpleReadPlan[] plans;

	public MultiReadPlan(SimpleReadPlan[] plans) {
		this.plans = plans;
	}

	public int Length() {
		return plans.length;
	}

	public SimpleReadPlan getSRPlan(int index) {
		return plans[index];
	}
}
