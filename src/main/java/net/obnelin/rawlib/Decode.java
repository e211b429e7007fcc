/*
 * Node of the Huffman tree that makeDecoderOffset builds and BitReader.huff walks: inner nodes
 * hold two children, leaves a symbol.
 */
package net.obnelin.rawlib;

class Decode {
	
	public Object[] branch=null;
	public int leaf;
	
	public Decode() {
		branch=new Object[2];
		branch[0]=null;
		branch[1]=null;
	}

}
