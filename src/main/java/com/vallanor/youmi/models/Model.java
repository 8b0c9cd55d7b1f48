/*
 * Abstract Serializable base that the model classes extend.
 */
package com.vallanor.youmi.models;

import java.io.Serializable;

public abstract class Model implements Serializable{

    private static final long serialVersionUID = -7060210544600464481L;

}
