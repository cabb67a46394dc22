/*
 * Holds a name, value and description; prints as name[value].
 */
package app.ui.files;

class LabeledValue {
	String name, value, description;
	
	@Override
	public String toString(){
		return name + "[" + value + "]";
	}
}
