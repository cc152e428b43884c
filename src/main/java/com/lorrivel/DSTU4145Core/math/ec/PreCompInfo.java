package com.lorrivel.DSTU4145Core.math.ec;

/**
 * Interface for classes storing precomputation data for multiplication
 * algorithms.
 */
interface PreCompInfo
{
}
