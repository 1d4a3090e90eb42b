/*
 * Lets a device switch the emulated memory map among three models.
 */
package bk2010.hardware;

public interface BKMemorySelector {
	void setBase10Model();

	void setFDD10Model();

	void setBASIC10Model();
}
