/*
 * Plain holder of public string fields: code, message, product, newVersion and performInstall.
 */
package com.norvimex.advagent

public class AdvResult {
	public String code
	public String message
	
	public String product
	public String newVersion
	
	public String performInstall
}
