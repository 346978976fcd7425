/*
 * Holds a PCO id with oobe and force flags. toString renders "pco", the id or '-', "+oobe" and its
 * flag, and "+force" with its flag only when force is set, using RqojPcoStatusQuery.appendFlag for
 * the flags.
 */
package com.htc.mobiledata.services;

public class PcoState {
	public Long pcoId;
	public Boolean oobe;
	public Boolean force;

	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append("pco");
		if(null != pcoId){
			builder.append(pcoId);
		}else{
			builder.append('-');
		}
		builder.append("+oobe");
		RqojPcoStatusQuery.appendFlag(builder, oobe);
		
		if(null != force){
			builder.append("+force");
			RqojPcoStatusQuery.appendFlag(builder, force);
		}
		return builder.toString();
	}

}
