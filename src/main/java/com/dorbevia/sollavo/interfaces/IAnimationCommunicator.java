/*
 * Callbacks reporting the start and finish of an animation, identified by name and numeric id.
 */
package com.dorbevia.sollavo.interfaces;

public interface IAnimationCommunicator {
	void onAnimationStart(String animationName, long id);
	void onAnimationFinish(String animationName, long id);
}
