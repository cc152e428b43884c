package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUInvalidDomainParamsException;
import com.lorrivel.DSTU4145Core.DSTUInvalidPolyException;
import com.lorrivel.DSTU4145Core.DSTUPoint;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.ixrodor.security.G28147Sblock;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** Фабрика параметрів підпису.  
 */

public class DSTUSignParamsFactory {

	/**
	 * Cache key made of the curve values only; the S-box and byte order are left out because they
	 * are set on each copy.
	 */
	static final class DSTUParamsValue{
		private final DSTU4145BinaryField field;
		
		private final BigInteger a,b,n;
		// Базова точка. 
		private final DSTUPoint bp;
		// Локально обчислений hash-код поточного значення. 
		private final int hashValue;
		
		/** Конструктор поточного значення.
		 * 
		 * @param field - поле для якого будується крива.
		 * @param a - коефіцієнт a рівняння кривої.
		 * @param b - коефіцієнт b рівняння кривої.
		 * @param n - порядок кривої для підгрупи.
		 * @param bp - базова крапка.
		 */
		
		public DSTUParamsValue(DSTU4145BinaryField field,BigInteger a,BigInteger b,BigInteger n,DSTUPoint bp){
			this.field =field;
			this.a=a;
			this.b=b;
			this.n=n;
			this.bp =bp;
			
			// обчислюємо хеш-значення для параметрів на основі полів. 
			int hash =field.hashCode(); 
			
			hash =hash*0x1F+a.hashCode();
			hash =hash*0x1F+b.hashCode();
			hash =hash*0x1F+n.hashCode();
			hash =hash*0x1F+bp.getX().hashCode();
			hash =hash*0x1F+bp.getY().hashCode();
			
			// Computed once, which needs the fields to stay unchanged while the value is a map
			// key.
			hashValue=hash; 
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			return hashValue;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals( Object o) {
			if(null==o || !(o instanceof DSTUParamsValue)) return false;
			DSTUParamsValue right =(DSTUParamsValue)o;
			
			if(!field.equals(right.field)) return false;
			if(!a.equals(right.a) ||  ! b .equals(right.b)) return false;
			if(!n.equals(right.n)) return false;
			if(!bp.equals(right.bp)) return false;
			
			return true;
			
		}

		
		public DSTU4145BinaryField getField() {
			return field;
		}
		public BigInteger getA() {
			return a;
		}
		public BigInteger getB() {
			return b;
		}
		public BigInteger getN() {
			return n;
		}
		public DSTUPoint getBP() {
			return bp;
		}
		
	};
	// Сховище об'єктів.  
	private final static HashMap<DSTUParamsValue, DSTUSignParams> cache = new HashMap<DSTUParamsValue, DSTUSignParams>();
	// Блокувальник для читання та запису сховища.  
	protected final static ReentrantReadWriteLock rwLock=new ReentrantReadWriteLock();
	
	/** Заборона конструювання об'єкта. 
	 */
	private DSTUSignParamsFactory(){
		
	}
	/** Статичний конструктор, будує параметри підпису ДСТУ-4145. 
	 * Кешує сконструйовані параметри, повертає їх з 
	 * внутрішнього сховища, для уникнення еквівалентних параметрів
	 * у пам'яті.
	 * 
	 * @param field - поле f(z)=x^m+...+x+1 (нумерація порядки f(z)->[2^0,2^1,...,2^m]
	 * @param a - коефіцієнт a рівняння кривої.
	 * @param b - коефіцієнт b рівняння кривої.
	 * @param n - порядок точки.
	 * @param bp - базова точка кривої.
	 * @param sbox - таблиця замін, яка використовується для хешування.
	 * @param big_endian - порядок слідування байт
	 * @return копія параметрів підпису з вказаними таблицею замін та порядком байт.
	 * @throws DSTUInvalidPolyException
	 * @throws DSTUInvalidDomainParamsException
	 */
	public static  DSTUSignParams getInstance(DSTU4145BinaryField  field,
							BigInteger a,
							BigInteger b,
							BigInteger n,
							DSTUPoint bp,
							G28147Sblock sbox,
							boolean big_endian
		) throws DSTUInvalidPolyException, DSTUInvalidDomainParamsException{
		
		// Two callers that miss the cache at the same time may both build params; the later put
		// replaces the earlier one, and both results are still valid.
		DSTUParamsValue paramsValue = new  DSTUParamsValue(field, a, b, n, bp);

		rwLock.readLock().lock();
		// The read lock is held only around the lookup; a HashMap read during a write is not safe.
		DSTUSignParams result = cache.get(paramsValue);
		rwLock.readLock().unlock();
		
		if (null == result) {
			boolean validate  = DSTU4145ValidationParameters.getValidateAlgorithmParameters();
			// The value 0 is passed to the constructor as given; validation follows the current
			// global setting.
			result = new DSTUSignParams(field.getField(),a,b,n,bp,sbox,0,validate);
			rwLock.writeLock().lock();
			cache.put(paramsValue, result);
			rwLock.writeLock().unlock();
		} 
		// Cached entries are never handed out directly: each caller gets a clone, so setting byte
		// order or S-box does not change the shared copy.
		result	=(DSTUSignParams) result.clone();
		result.set_big_endian(big_endian);
		result.setSblock(sbox);
		return result;
	}
 
}
