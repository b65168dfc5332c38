package org.fenvavia.ngn.services.impl;

import org.fenvavia.ngn.services.INgnBaseService;

public abstract class NgnBaseService implements INgnBaseService {

	public NgnBaseService() {
	}
}
