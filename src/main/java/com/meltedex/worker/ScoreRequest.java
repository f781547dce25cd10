/*
 * Adds score text and an extra field to the base request fields.
 */
package com.meltedex.worker;

class ScoreRequest extends BaseRequest {
	String score;
	String extra;
}
