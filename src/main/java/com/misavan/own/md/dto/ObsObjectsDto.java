package com.misavan.own.md.dto;

/**
 * 半天内的云存储对象组
 */
public class ObsObjectsDto {
}
