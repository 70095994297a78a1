/*
 * Module-layer plan holding an array of simple plans, stored as given.
 */
package com.zenmelio;

public class MultiReadPlan extends ReadPlan {

    SimpleReadPlan[] plans;

    public MultiReadPlan(SimpleReadPlan[] plans) {
        this.plans = plans;
    }
}
