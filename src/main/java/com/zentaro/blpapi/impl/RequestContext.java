/*
 * Holds one user's authorization state: option elements keyed by CompositeId, raw auth data, a
 * primary and a secondary EntitlementSet, a parsed seat descriptor and a suppress-data flag.
 * Mutators take the write lock of rwLock and queries take its read lock. addOption turns
 * authorized on, removeAuthOption turns it off once no options remain, and every entitlement query
 * returns false while it is off. The public hasEntitlements and isAuthorized overloads accept only
 * a Service that is a RequestMessage and pass its service id to the locked checks.
 * encodeAuthorization writes the stored option and, unless suppressed, the auth data into an
 * outgoing message.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.Identity;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.Service;
import com.zentaro.blpapi.UserHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestContext implements UserHandle {
    
	/**
	 * Pairs granted entitlement ids with exempt service ids. It has no locking of its own and is
	 * only touched while the outer rwLock is held.
	 */
	private static class EntitlementSet {
		private HashSet<Integer> entitlements;
		private HashSet<Integer> exemptions = new HashSet<Integer>();
		
		public EntitlementSet() {
		    this.entitlements = new HashSet<Integer>();
		}
		
		public void addEntitlements(Collection<Integer> entitlements) {
			if( entitlements == null ) return;
			this.entitlements.addAll( entitlements );
		}
		
		public void addExemptions(Collection<Integer> exemptions) {
			if( exemptions == null ) return;
			this.exemptions.addAll( exemptions );
		}
		
		/**
		 * A service passes when its id has the FLAG_ASIMPLICIT_ENTITLEMENTS bit clear, or when the
		 * id was added as an exemption. For example, 0x00000005 passes on the mask alone, while
		 * 0x08000005 passes only if it is in exemptions. A null serviceId fails on unboxing.
		 */
		public boolean isAllowed(Integer serviceId) {
			final int FLAG_ASIMPLICIT_ENTITLEMENTS = 0x08000000;
			return  (serviceId & FLAG_ASIMPLICIT_ENTITLEMENTS) == 0 ||
				exemptions.contains(serviceId);
		}
		
		public boolean isExempt(Integer serviceId) {
			return exemptions.contains(serviceId);
		}
		
		/**
		 * Returns true only if the service passes isAllowed and every id is in entitlements. A
		 * denied service reports all ids as failed without looking them up; otherwise only the
		 * missing ids are appended. An empty array on an allowed service yields true.
		 */
		public boolean checkIds(int[] entitlementsToCheck, int serviceId, List<Integer> failedItems) {
			if (entitlementsToCheck == null) {				
				throw new IllegalArgumentException("'entitlements': must not be null");
			}
			boolean serviceAllowed = isAllowed(serviceId);
			if (!serviceAllowed) {
				if (failedItems != null) {
					for (int id : entitlementsToCheck) {
						failedItems.add(id);
					}
				}
				return false;
			}
			boolean result = true;
			for (int id : entitlementsToCheck) {
				if (!entitlements.contains(id)) {
					result = false;
					if (failedItems != null) {
						failedItems.add(id);
					}
				}
			}
			return result;
		}
		
		/**
		 * Element form of checkIds with different stopping rules: without a failedItems list it
		 * returns false at the first failure, and with a list it keeps scanning so every readable
		 * value of a denied service is recorded. Values that cannot be read as int32, or whose
		 * index is out of range, are logged and skipped, so they neither pass nor fail the check.
		 */
		public boolean checkElements(Element entitlementsToCheck, int serviceId, List<Integer> failedItems) {
			if (entitlementsToCheck == null) {				
				throw new IllegalArgumentException("'entitlements': must not be null");
			}
			boolean result = true;
			boolean serviceAllowed = isAllowed(serviceId);
			if (!serviceAllowed) {
				if (failedItems == null) {
					return false;
				}
				result = false;
			}
			int n = entitlementsToCheck.numValues();
			for (int i = 0; i < n; i++) {
				int id = 0;
				try {
					id = entitlementsToCheck.getValueAsInt32(i);
				}
				catch (InvalidConversionException e) {
					logger.log(Level.WARNING, 
							"Invalid structured element object passed to hasEntitlements:\n %1", 
							new Object[] { entitlementsToCheck });
					continue;
				} 
				catch (IndexOutOfBoundsException e) {
					logger.log(Level.WARNING, 
							"IndexOutOfBoundsException was thrown while iterating over the content of 'entitlements':\n %1", 
							new Object[] { entitlementsToCheck });
					continue;
				}
				// serviceAllowed is tested again because a denied service only reaches this loop
				// when failedItems has to be filled.
				if (!serviceAllowed || !entitlements.contains(id)) {
					result = false;
					if (failedItems == null) {
						return false;
					}
					failedItems.add(id);
				}
			}
			return result;
		}
	}

    private Integer userHandleId;
    /**
     * Its emptiness decides when removeAuthOption drops authorization, and writeOptionData copies
     * an entry from it into outgoing messages.
     */
    private Map<CompositeId, BinaryElement> optionsByKey = new HashMap<CompositeId, BinaryElement>();
	
    ReadWriteLock rwLock = new ReentrantReadWriteLock();

    private ByteDataMessage authData;

	private EntitlementSet permissions;
	private EntitlementSet secondaryPermissions;

	private boolean suppressData;

	private Bpuid seatInfo;

	private boolean authorized;
	
	private final static Logger logger = LoggerFactory.getLogger("blpapi.UserHandleImpl");

	/**
	 * clear() builds both EntitlementSets, so no query sees a null set after construction.
	 */
	public RequestContext(int id) {
		this.userHandleId = id;
		this.suppressData = false;
		clear();
	}
	
	public void setAuthData(int dataLen, byte[] data) {
		try {
			rwLock.writeLock().lock();
			authData = new ByteDataMessage( dataLen, data );
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Stores the type-13 element of userInfo under aOpt, marks the handle authorized and re-parses
	 * seatInfo from that element. If userInfo has no such element, the call changes nothing; the
	 * early return still runs finally, so the lock is released. A failed parse leaves seatInfo
	 * null, which seatType reports as INVALID_SEAT.
	 */
	public void addOption(CompositeId aOpt, ProtocolMessage userInfo) {
		try {
		    rwLock.writeLock().lock();
			BinaryElement bpuid = userInfo.findByType(13);
			if (bpuid == null) return;
			
			this.optionsByKey.put(aOpt, bpuid);
			this.authorized = true;
			seatInfo = Bpuid.parse(bpuid);
            if (seatInfo == null) {
                logger.warning("Failed to parse BPUID from option");
            }
		} finally {
			rwLock.writeLock().unlock();
		}
	}

    /**
     * Replaces both sets with new ones, so earlier ids are dropped. A null list is skipped by the
     * add methods and leaves that part empty.
     */
    public void setEntitlements(
            ArrayList<Integer> permsExemptions, 
            ArrayList<Integer> permsEntitlements, 
            ArrayList<Integer> secondaryExemptions,
            ArrayList<Integer> secondaryEntitlements) {
        try {
            rwLock.writeLock().lock();
			permissions = new EntitlementSet();
			permissions.addExemptions(permsExemptions);
			permissions.addEntitlements(permsEntitlements);
			
			secondaryPermissions = new EntitlementSet();
			secondaryPermissions.addExemptions(secondaryExemptions);
			secondaryPermissions.addEntitlements(secondaryEntitlements);
        } finally {
            rwLock.writeLock().unlock();
        }
    }
    
    /**
     * Merges into the existing sets instead of replacing them, so ids only accumulate here.
     */
    public void updateEntitlements(
            ArrayList<Integer> permsExemptions, 
            ArrayList<Integer> permsEntitlements, 
            ArrayList<Integer> secondaryExemptions,
            ArrayList<Integer> secondaryEntitlements) {
        try {
            rwLock.writeLock().lock();
			permissions.addExemptions(permsExemptions);
			permissions.addEntitlements(permsEntitlements);
			
			secondaryPermissions.addExemptions(secondaryExemptions);
			secondaryPermissions.addEntitlements(secondaryEntitlements);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

	/**
	 * Unlike removeAuthOption, this leaves authorized unchanged even when the last option goes.
	 */
	public void removeOption(CompositeId aOpt) {
	    try {
	        rwLock.writeLock().lock();
	        this.optionsByKey.remove(aOpt);
	    } finally {
			rwLock.writeLock().unlock();
	    }
	}

	public void removeAuthOption(CompositeId aOpt) {
		try {
		    rwLock.writeLock().lock();
			this.optionsByKey.remove(aOpt);
			// Removing one of several options keeps the handle authorized; only the last removal
			// clears it.
			if (this.optionsByKey.isEmpty())
				this.authorized = false;
		} finally {
			rwLock.writeLock().unlock();
		}
	}


	public void setSuppressData(boolean suppressData) {
		try {
		    rwLock.writeLock().lock();
			this.suppressData = suppressData;
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * userHandleId and suppressData survive a clear.
	 */
	public void clear() {
		try {
		    rwLock.writeLock().lock();
			this.authorized = false;
			this.seatInfo = null;
			this.permissions = new EntitlementSet();
			this.secondaryPermissions = new EntitlementSet();
			this.authData = null;
			this.optionsByKey.clear();
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	@Override
	public boolean hasEntitlements(int[] entitlements, Service service) {
		return hasEntitlements(entitlements, service, null);
	}
	
	@Override
	public boolean hasEntitlements(int[] entitlementsToCheck, Service service, List<Integer> failedItems) {
		if (entitlementsToCheck == null) {		
		    throw new IllegalArgumentException("'entitlements' must not be null");
		}
		if (service == null) {
		    throw new IllegalArgumentException("'service': must not be null");
		}
        if (!(service instanceof RequestMessage)) {
            throw new IllegalArgumentException("'service': must be a valid 'Service' object");
        }

        return checkEntitlements(entitlementsToCheck, ((RequestMessage)service).getServiceId(), failedItems );
	}

	@Override
	public boolean hasEntitlements(Element entitlements, Service service) {
		return hasEntitlements(entitlements, service, null);
	}

	@Override
	public boolean hasEntitlements(Element entitlementsToCheck, Service service, List<Integer> failedItems) {
		if (entitlementsToCheck == null) {
		    throw new IllegalArgumentException("'entitlements' must not be null");
		}
		if (service == null) {
		    throw new IllegalArgumentException("'service': must not be null");
		}
		if (!(service instanceof RequestMessage)) {
		    throw new IllegalArgumentException("'service': must be a valid 'Service' object");
		}

		return checkEntitlements(entitlementsToCheck, ((RequestMessage)service).getServiceId(), failedItems );
	}

	@Override
	public boolean isAuthorized() {
		try {
			rwLock.readLock().lock();
			return authorized;
		} finally {
			rwLock.readLock().unlock();
		}
	}

	public boolean hasOption(CompositeId aOpt) {
		try {
			rwLock.readLock().lock();
			return this.optionsByKey.containsKey(aOpt);
		} finally {
			rwLock.readLock().unlock();
		}
	}

	@Override
	public boolean isAuthorized(Service service) {
		if (service == null) {
		    throw new IllegalArgumentException("'service': must not be null");
		}
		
        if (!(service instanceof RequestMessage)) {
            throw new IllegalArgumentException("'service': must be a valid 'Service' object");
        }

        return isPermitted(((RequestMessage)service).getServiceId());
	}

	public boolean isPermitted(Integer serviceId) {
		try {
			rwLock.readLock().lock();
			if (!authorized) return false;
			return this.permissions.isAllowed(serviceId);
		} finally {
			rwLock.readLock().unlock();
		}
	}
	
	/**
	 * Secondary permission needs the id to be an explicit exemption of the secondary set; the
	 * flag-bit rule of isAllowed plays no part here.
	 */
	public boolean isSecondaryPermitted(Integer serviceId) {
		try {
			rwLock.readLock().lock();
			if (!authorized) return false;
			return this.secondaryPermissions.isExempt(serviceId); 
		} finally {
			rwLock.readLock().unlock();
		}
	}
	
	public boolean isSuppressData() {
		try {
			rwLock.readLock().lock();
			return this.suppressData;
		} finally {
			rwLock.readLock().unlock();
		}
	}

	@Override
    public Identity.SeatType seatType() {
	    try {
	        rwLock.readLock().lock();
	        if (seatInfo == null) return Identity.SeatType.INVALID_SEAT;
	        return Identity.SeatType.fromInt(seatInfo.getSeatTypeValue());
	    } finally {
	        rwLock.readLock().unlock();
	    }
    }

    public Bpuid getSeatInfo() {
        try {
            rwLock.readLock().lock();
            return seatInfo;
        } finally {
            rwLock.readLock().unlock();
        }
    }
	
	public Integer getUserHandleId() {
		try {
			rwLock.readLock().lock();
			return userHandleId;
		} finally {
			rwLock.readLock().unlock();
		}
	}
	
	/**
	 * An unauthorized handle returns false without adding anything to failedItems, unlike a denied
	 * service, which fills it.
	 */
	public boolean checkEntitlements(int[] entitlementsToCheck, Integer serviceId, List<Integer> failedItems) {
		try {
			rwLock.readLock().lock();
			if (!authorized) return false;
			return this.permissions.checkIds(entitlementsToCheck, serviceId, failedItems);
		} finally {
			rwLock.readLock().unlock();
		}
	}

	public boolean checkEntitlements(Element entitlementsToCheck, Integer serviceId,
			List<Integer> failedItems) {
		try {
			rwLock.readLock().lock();
			if (!authorized) return false;
			return this.permissions.checkElements(entitlementsToCheck, serviceId, failedItems);
		} finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Drops any fields of types 13 and 4 already in authMsg, then writes the option stored for
	 * aOpt; nothing is added when aOpt has no option.
	 */
	public void encodeAuthorization(ProtocolMessage authMsg, CompositeId aOpt) {
		authMsg.removeByType(13);
		authMsg.removeByType(4);
		writeOptionData(authMsg, aOpt);
	}

	/**
	 * The option and the auth data are read under two separate read-lock holds, and the option is
	 * added to msg outside the lock.
	 */
	private void writeOptionData(ProtocolMessage msg, CompositeId aOpt) {
		BinaryElement optionValue = null;
		try {
			rwLock.readLock().lock();
			optionValue = this.optionsByKey.get(aOpt);
			if( optionValue == null ) return;
		} finally {
			rwLock.readLock().unlock();
		}

		msg.addField(optionValue);
		ByteDataMessage fields;
		
		try {
			rwLock.readLock().lock();
			// Auth data follows the option only when suppressData is false and setAuthData has run
			// since the last clear.
			if (!suppressData && authData != null) {
				fields = authData; 
				msg.addField(fields);
			}
		} finally {
			rwLock.readLock().unlock();
		}
	}
}
