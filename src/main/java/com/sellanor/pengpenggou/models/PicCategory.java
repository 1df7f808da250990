/*
 * Plain holder for one picture category: id, name, picture reference, parent id, question text and
 * level, set through the full constructor or one setter per field.
 */
package com.sellanor.pengpenggou.models;

public class PicCategory {
	private int categoryId;
	private String categoryName;
	private String categoryPic;
	private int parentId;
	private String question;
	private int level;

	public PicCategory() {
	}

	public PicCategory(int categoryId, String categoryName, String categoryPic,
			int parentId, String question, int level) {
		this.categoryId = categoryId;
		this.categoryName = categoryName;
		this.categoryPic = categoryPic;
		this.parentId = parentId;
		this.question = question;
		this.level = level;
	}

	// getters
	public int getCategoryId() {return categoryId;}

    public String getCategoryName() {return categoryName;}

	public String getCategoryPic() {return categoryPic;}

	public int getParentId() {return parentId;}

	public String getQuestion() {return question;}

	public int getLevel() {return level;}

	// setters
	public void setCategoryId(int categoryId) {this.categoryId = categoryId;}

    public void setCategoryName(String categoryName) {this.categoryName = categoryName;}

	public void setCategoryPic(String categoryPic) {this.categoryPic = categoryPic;}

	public void setParentId(int parentId) {this.parentId = parentId;}

	public void setQuestion(String question) {this.question = question;}

	public void setLevel(int level) {this.level = level;}

    @Override
    public String toString(){
        // Builds a one-line text with every field for logging, such as "category: id = 3, name =
        // ..."; null strings appear as "null".
        String description = "category: id = " + categoryId + ", name = " + categoryName + ", pic = " + categoryPic
                + ", parentId = " + parentId + ", question = " + question + ", level = " + level;
        return description;
    }
}
