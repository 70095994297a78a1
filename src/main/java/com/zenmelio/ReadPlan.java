/*
 * Empty base type of the module layer's read plans.
 */
package com.zenmelio;

public abstract class ReadPlan {
}
