/*
 * Plain holder for one category's id, name, number, URI and color, all kept as strings. The
 * constructor sets each field to "", so getters return non-null values until a setter is passed
 * null.
 */
package com.valdaro.dubsmashd.Objects;

public class CategoryInfo {

    /**
     * Number and color are plain strings; nothing here parses or checks their format.
     */
    private String categoryID, categoryName, categoryNumber, categoryUri, categoryColor;

    public CategoryInfo() {
        categoryID = "";
        categoryName = "";
        categoryNumber = "";
        categoryUri = "";
        categoryColor = "";
    }

    public String getId() {
        return categoryID;
    }

    public void setId(String id){
        categoryID = id;
    }

    public String getName() {
        return categoryName;
    }

    public void setName (String name){
        categoryName = name;
    }

    public String getNumber() {
        return categoryNumber;
    }

    public void setNumber(String number){
        categoryNumber = number;
    }

    public String getUri() {
        return categoryUri;
    }

    public void setUri (String uri){
        categoryUri = uri;
    }

    public String getColor() {
        return categoryColor;
    }

    public void setColor(String color){
        categoryColor = color;
    }
}
