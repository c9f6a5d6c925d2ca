/*
 * Declares an empty class with no fields or methods.
 */
package kd.bd.assistant.cal;

public class CalDbParamConstant {
}
