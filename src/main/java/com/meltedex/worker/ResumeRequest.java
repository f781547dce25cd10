/*
 * Carries only the common BaseRequest fields; resume sends nothing else.
 */
package com.meltedex.worker;

class ResumeRequest extends BaseRequest {
}
