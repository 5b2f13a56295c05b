package com.obdera.oruxmaps.utilidades;

import java.util.List;

/**
 * A node of the older map tree: a folder (dir) or a map (data), with its parent (padre), children
 * (hijos), depth (nivel), whether it is switched off (inactivo) and a tag for the screen. It is the
 * app's tree node (unnamed.TreeNode) under the older names.
 */
public class TreeNode<T> extends unnamed.TreeNode<T> {
	private boolean inactivo;
	private Object tag;

	public TreeNode(TreeNode<T> padre, List<TreeNode<T>> hijos, String name, T data, String dir) {
		super(padre, hijos, name, null, data, dir);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getData() {
		return (T) data;
	}

	public String getDir() {
		return path;
	}

	@SuppressWarnings("unchecked")
	public List<TreeNode<T>> getHijos() {
		return (List<TreeNode<T>>) children;
	}

	@SuppressWarnings("unchecked")
	public TreeNode<T> getPadre() {
		return (TreeNode<T>) parent;
	}

	public void setPadre(TreeNode<T> padre) {
		this.parent = padre;
	}

	public int getNivel() {
		return level;
	}

	public void setNivel(int nivel) {
		this.level = nivel;
	}

	public boolean isInactivo() {
		return inactivo;
	}

	public void setInactivo(boolean inactivo) {
		this.inactivo = inactivo;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}
}
